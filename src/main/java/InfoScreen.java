/*
 * Shows a full-screen diagnostics canvas with three pages of device, platform and record-store
 * details. The constructor remembers the Displayable it replaces, makes itself current, and
 * gathers the Bluetooth address and record-store totals once. paint draws only the page chosen by
 * page, reading heap use and system properties fresh on each call. keyPressed moves between pages
 * with wraparound and hands the display back to the saved Displayable on a back or cancel key.
 */
import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class InfoScreen
extends Canvas
{

  /**
   * Displayable restored when a back or cancel key is pressed.
   */
  private Displayable previous;
  
  /**
   * Stays null when the Bluetooth class can't be loaded or the address query throws; paint then
   * prints it as "null".
   */
  private String bluetoothAddress = null;
  
  private String[] storeNames = null;
  
  /**
   * Totals summed over all record stores during construction and not refreshed afterwards.
   */
  private long rmsUsed = 0, rmsAvailable = 0;

  private int recordCount = 0;
  
  /**
   * Index of the page shown, kept within 0 to 2 by keyPressed.
   */
  private int page = 0;

  public InfoScreen(Displayable previous)
  {
    setFullScreenMode(true);
    this.previous = previous;
    Game.display.setCurrent(this);

    boolean hasBluetooth = true;
    try
    {
      // Probing by name first means a missing Bluetooth API fails here; catching Throwable also
      // covers errors, not only exceptions.
      Class.forName("javax.bluetooth.LocalDevice");
    }
    catch (Throwable t)
    {
      hasBluetooth = false;
    }
    if (hasBluetooth)
    {
      try
      {
        bluetoothAddress = LocalDevice.getLocalDevice().getBluetoothAddress();
      }
      catch (Exception bte)
      {
        bluetoothAddress = null;
      }
    }

    // list and query saved record stores
    storeNames = RecordStore.listRecordStores();
    // listRecordStores returns null when the suite owns no stores, so the totals then stay at
    // zero.
    if (storeNames != null)
      for (int x=0; x<storeNames.length; ++x) try {
      final RecordStore recordStore =        
        RecordStore.openRecordStore(storeNames[x], false);
      rmsUsed += recordStore.getSize();
      rmsAvailable += recordStore.getSizeAvailable();
      recordCount += recordStore.getNumRecords();
      recordStore.closeRecordStore();
      }
      catch (RecordStoreNotOpenException rsnoe) {
        rsnoe.printStackTrace();
      }
      catch (RecordStoreException re) {
        re.printStackTrace();
      }
       
    repaint();
  }

  public final void paint(Graphics g)
  {
    try
    {
      // clear
      g.setColor(0);
      g.fillRect(0,0,getWidth(),getHeight());
      
      // use same font everywhere
      Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      g.setFont(font);
      g.setColor(255, 255, 255);
      
      // Each row is drawn at font height times its row index plus 1, starting at the top-left
      // margin of 5.
      switch (page)
      {
        case 0:
        {
          g.drawString ( "Manuf.: " + ResourceReader.detectPlatform(), 5, 1, Graphics.TOP | Graphics.LEFT );
          g.drawString ( "Model: " + ResourceReader.getDeviceName(), 5, font.getHeight() + 1, Graphics.TOP | Graphics.LEFT );
          g.drawString ( "Heap: " + Game.usedHeap() + "k", 5, font.getHeight() * 2 + 1, Graphics.TOP | Graphics.LEFT );
          g.drawString ( "IMEI: " + "00000000-000000-0-00", 5, font.getHeight() * 3 + 1, Graphics.TOP | Graphics.LEFT );
          g.drawString ( "BlueTooth: " + bluetoothAddress, 5, font.getHeight() * 4 + 1, Graphics.TOP | Graphics.LEFT );
          g.drawString ( "SoftVer.: " + System.getProperty ( "software.version" ), 5, font.getHeight() * 5 + 1, Graphics.TOP | Graphics.LEFT );
          break;
        }
        
        case 1:
        {
          g.drawString ( "MIDP:" + System.getProperty("microedition.profiles"), 5, font.getHeight() * 0 + 1, Graphics.TOP | Graphics.LEFT );
          g.drawString ( "CLDC:" + System.getProperty("microedition.configuration"), 5, font.getHeight() * 1 + 1, Graphics.TOP | Graphics.LEFT );
    
          int y = 2;
          // y continues the row numbering after the two fixed rows above.
          g.drawString ( "Screen: " + getWidth() + "x" + getHeight(), 5, font.getHeight() * y++ + 1, Graphics.TOP | Graphics.LEFT );
          g.drawString ( "Colors: " + Game.display.numColors(), 5, font.getHeight() * y++ + 1, Graphics.TOP | Graphics.LEFT );
          g.drawString ( "Aplha: " + Game.display.numAlphaLevels(), 5, font.getHeight() * y++ + 1, Graphics.TOP | Graphics.LEFT );
          // Display.vibrate(0) stops any vibration and returns whether the device lets the
          // application control the vibrator.
          g.drawString( "VibraCtrl: " + Game.display.vibrate ( 0 ), 5, font.getHeight() * y++ + 1, Graphics.TOP | Graphics.LEFT );
          g.drawString( "DoubleBuffered: " + isDoubleBuffered(), 5, font.getHeight() * y++ + 1, Graphics.TOP | Graphics.LEFT );
          g.drawString ( "SoundMixing: " + System.getProperty("supports.mixing"), 5, font.getHeight() * y++ + 1, Graphics.TOP | Graphics.LEFT );
    
          break;
        }
         
        case 2:
        {
          g.drawString ( "Locale: " + System.getProperty("microedition.locale"), 5, font.getHeight() * 0 + 1, Graphics.TOP | Graphics.LEFT );
          int y = 1;
          g.drawString ( "RMS Used: " + String.valueOf(rmsUsed), 5, font.getHeight() * y++ + 1, Graphics.TOP | Graphics.LEFT );
          g.drawString ( "RMS Available: " + String.valueOf(rmsAvailable), 5, font.getHeight() * y++ + 1, Graphics.TOP | Graphics.LEFT );
          g.drawString ( "RMS #Records: " + String.valueOf(recordCount), 5, font.getHeight() * y++ + 1, Graphics.TOP | Graphics.LEFT );
          // Counts zero stores when listRecordStores returned null.
          g.drawString ( "RMS #Storages: " + String.valueOf(storeNames == null ? 0 : storeNames.length), 5, font.getHeight() * y++ + 1, Graphics.TOP | Graphics.LEFT );
          break;
        }
        
      }
    }
    catch (Exception e)
    {
    }
  }

  protected final void keyPressed(int keyCode)
  {
	  // Up and down both change the page before the wrap checks, so up on page 0 gives -1 and
	  // wraps to 2.
	  if ( keyCode == Game.keyUp || keyCode == Game.actionUp) page--;
	  if ( keyCode == Game.keyDown || keyCode == Game.actionDown) page++;
	  if ( page < 0 ) page = 2; 
	  if ( page > 2 ) page = 0;
 
	  // Back and cancel switch the display away; any other key repaints, even when the page is
	  // unchanged.
	  if ( keyCode == Game.keyBack || keyCode == Game.actionBack || keyCode == Game.keyCancel ) Game.display.setCurrent ( previous );
	  else repaint();
  }

}
