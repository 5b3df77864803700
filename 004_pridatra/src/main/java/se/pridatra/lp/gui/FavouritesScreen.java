/*
 * A favourites list backed by a DestinationStore, which keeps saved destinations and a separate
 * list of recent entries. onShow rebuilds the list widget as destinations, then a separator, then
 * recents, and keeps the previous selection. Select, rename and delete appear only when there is
 * at least one entry. Rename and delete finish in callbacks: renameDestination after the text
 * input, and command 38 after the confirm dialog. Synchronisation sends the visible destinations
 * to the server and gets changes back through deliverData, which applies them to the store and
 * rebuilds the list.
 */
package se.pridatra.lp.gui;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.com.CommandListener2;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Constants;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.Utils;
import se.pridatra.lp.widget.ListWidget;
import se.pridatra.lp.widget.WidgetListener;

public class FavouritesScreen extends BaseScreen implements WidgetListener, CommandListener2
{
  private DestinationStore destinations;
  private ListWidget destinationList;

  public FavouritesScreen( MainCanvas display )
  {
    // Slots 0 to 2 stay null until onShow finds entries, and only the Synchronise command is
    // offered on an empty store.
    super( display, 3, 3 );
    destinations = new DestinationStore();
  
    commands = new Command2[ 4 ];
    commands[ 0 ] = null;
    commands[ 1 ] = null;
    commands[ 2 ] = null;
    commands[ 3 ] = Command2.create( "Synkronisera", (short)11, 3 );

    destinationList = new ListWidget( this, true );
    addWidget( destinationList );

    setFocus( 0 );
    
    try
    {
      // A failed load is logged and the screen opens with whatever the store holds, so a broken
      // store does not stop construction.
      destinations.load();
    }
    catch( Exception ex )
    {
      Lightpilot.logError( "Favourites", ex );
    }

    title = "Favoriter";
  }

  public void layout()
  {
    int top = 16;
    destinationList.setBounds( 0, top, width, height - top - 1 );
  }
  
  public void addDestination( Constants entry )
  {
    try
    {
      destinations.addDestination( entry );
    }
    catch( IOException ioEx )
    {
      Lightpilot.logError( "addDestination", ioEx );
    }
  }
  
  public void saveDestinationList()
  {
    try
    {
      destinations.save();
    }
    catch( Exception ex )
    {
      Lightpilot.logError( "saveDestinationList", ex );
    }
  }

  public void resetDestinationList()
  {
    try
    {
      // This commits the store; a failure is only logged.
      destinations.commit();
    }
    catch( Exception ex )
    {
      Lightpilot.logError( "resetAndRenumberDestinationList", ex );
    }
  }
  
  public void addToCache( Constants entry )
  {
    try
    {
      destinations.addRecent( entry );
    }
    catch( IOException ioEx )
    {
      Lightpilot.logError( "addToCache", ioEx );
    }
  }

  public void onShow()
  {
    // The selection is matched by object identity below, so it survives the rebuild only if the
    // store returns the same instances.
    Constants selected = (Constants)destinationList.getSelected();
    
    destinationList.clear();
    Constants dest;
    
    int destinationCount = destinations.getDestinationCount();
    for( int i = 0; i < destinationCount; i++)
    {
      dest = destinations.getDestination( i );
      destinationList.add( dest );
      if( dest == selected ) destinationList.setSelectedIndex( i );
    }
    
    int recentCount = destinations.getRecentCount();
    // The separator is added only when both groups have entries.
    if( recentCount > 0 && destinationList.size() > 0 )
      destinationList.addSeparator();
    
    for( int i = 0; i < recentCount; i++)
    {
      dest = destinations.getRecent( i );
      destinationList.add( dest );
      // A recent entry's index is offset by the destination count, so it lands after all
      // destinations.
      if( dest == selected ) destinationList.setSelectedIndex( i + destinations.getDestinationCount() );
    }
    
    // If the old selection is gone, the first row is selected so later commands have a target.
    if( destinationList.getSelectedIndex() == -1 && destinationList.size() > 0 )
      destinationList.setSelectedIndex( 0 );
    
    if( destinationCount == 0 && recentCount == 0 )
    {
      commands[ 0 ] = null;
      commands[ 1 ] = null;
      commands[ 2 ] = null;
    }
    else
    {
      commands[ 0 ] = Command2.create( "Välj", (short)1, 1 );
      commands[ 1 ] = Command2.create( "Döp om", (short)9, 3 );
      commands[ 2 ] = Command2.create( "Radera", (short)12, 3 );
    }
  }
  
  public void paint( Graphics g )
  {
    super.paint( g );
    
    if( destinationList.size() == 0 )
    {
      g.setColor( Skin.colors[ 3 ] );
      TextBlock tb = new TextBlock( "Din favoritlista är tom", searchScreen, width - 6 );
      tb.centered = true;
      tb.draw( g, 3, 45 );
    }
  }
  
  public boolean onKey( int keyCode, boolean forwarding )
  {
    // Keys 48 to 57 (the digit characters) go to the list and bypass the base screen's key
    // handling.
    if( keyCode >= 48 && keyCode <= 57 )
    {
      destinationList.handleKey( keyCode );
      return false;
    }
    return super.onKey( keyCode, forwarding );
  }

  public void onCommand( short commandID )
  {
    Constants selected = destinationList.size() > 0 ? (Constants)destinationList.getSelected() : null;

    switch( commandID )
    {
      case 0:
      {
        Lightpilot.back();
        break;
      }
      case 1:
      {
        if( selected != null )
        {
          // Picking an unsaved entry marks it saved and writes the store before navigation starts.
          if( !selected.saved )
          {
            selected.saved = true;
            saveDestinationList();
          }
          NavigationScreen2.openWithTarget( selected );
        }
        break;
      }
      case 9:
      {
        if( selected != null ) Lightpilot.showTextInput( this, (short)9, "Spara destination", 0, 80, "Ok", selected.getName() );
        break;
      }
      case 11:
      {
        // The first argument is true while the store has not loaded, and the request carries the
        // current visible destinations.
        Lightpilot.showRequest( "Hämtar data", ServerRequest.destSyncRequest( !destinations.isLoaded(), destinations.getVisibleDestinations(), this ) );
        break;
      }
      case 12:
      {
        if( selected != null )
        {
          String title = "Ta bort destination";
          String text = Utils.format( "Vill du ta bort destinationen %1?", selected.getName() );
          Lightpilot.showForm( new ConfirmDialog( title, text, "Ok", "Avbryt", this, (short)38, null ) );
        }
        break;
      }
      case 38:
      {
        // The index decides which collection to remove from. With 3 destinations, index 1 removes
        // destination 1 and index 4 removes recent entry 1.
        int index = destinationList.getSelectedIndex();
        
        try
        {
          ( (MapScreen)Lightpilot.getScreen( 4 ) ).deselectEntry( selected );
          if( index < destinations.getDestinationCount() )
            destinations.removeDestination( index );
          else
            destinations.removeRecent( index - destinations.getDestinationCount() );
        }
        catch( IOException ioEx )
        {
          Lightpilot.logError( "deleteDestination", ioEx );
        }
        // The row is removed from the widget and the confirmation is shown even when the store
        // removal threw and was only logged.
        Lightpilot.showMessage( "Information", "Destinationen har blivit raderad.", null ).scheduleEvent( 5000L );
        destinationList.removeAt( index );
        break;
      }
    }
  }

  public void showFailure( int request, int errorCode, Object details )
  {
    Lightpilot.handleFailure( errorCode, details );
  }
  
  public void showResult( int request, Object result )
  {
  }

  public void deliverData( int changeCount, int addCount, int deleteCount, Constants[] entries )
  {
    try
    {
      // applySync returns the text shown to the user, and the list is rebuilt afterwards either
      // way.
      Lightpilot.showMessage( "Information", destinations.applySync( changeCount, addCount, deleteCount, entries ), null );
    }
    catch( IOException ioEx )
    {
      Lightpilot.logError( "deliverData", ioEx );
    }
    onShow();
  }
  
  public void renameDestination( short result, String newName )
  {
    if( destinationList.size() > 0 )
    {
      Constants selected = (Constants)destinationList.getSelected();
      
      // A synced entry loses its sync state only when the new name actually differs.
      if( selected.isSynced() && !newName.equals( selected.getName() ) )
        selected.clearSync();
      
      selected.setName( newName );
      // An entry still synced after renaming is re-sorted and saved in place. Otherwise it goes
      // through addDestination and is stored as a destination.
      if( selected.isSynced() )
      {
        destinations.sortDestinations();
        try
        {
          destinations.save();
        }
        catch( IOException ioEx )
        {
          Lightpilot.logError( "setText", ioEx );
        }
        onShow();
      }
      else
        addDestination( selected );
      
      Lightpilot.showMessage( "Information", "Destinationen har blivit omdöpt.", null ).scheduleEvent( 5000L );
    }
  }
}
