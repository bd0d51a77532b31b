import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/**
 * Test helper: answers the dialogs that the applet shows as a user would, one after another, from a
 * thread of its own.
 */
class User {

	/**
	 * Each action waits for a showing window that holds a T, acts on it and waits till the window is gone;
	 * one that stays 5 s is closed, so that the test fails instead of waiting.
	 */
	@SafeVarargs
	static <T extends Component> Thread answer( Class<T> type, Consumer<T>... actions ) {
		Thread t = new Thread( () -> {
			try {
				for( Consumer<T> action : actions ) {
					Window w;
					while( ( w = showing( type ) ) == null ) Thread.sleep( 50 );
					Thread.sleep( 300 ); // a modal dialog hidden before its show() waits forever
					T c = find( w, type );
					try {
						SwingUtilities.invokeAndWait( () -> action.accept( c ) );
					} catch( InvocationTargetException e ) {
						e.getCause().printStackTrace();
					}
					for( int i = 0; w.isShowing(); i++ ) {
						if( i == 100 ) w.setVisible( false );
						Thread.sleep( 50 );
					}
				}
			} catch( InterruptedException e ) { // the test is over
			}
		} );
		t.setDaemon( true );
		t.start();
		return t;
	}

	static Window showing( Class<?> type ) {
		for( Window w : Window.getWindows() )
			if( w.isShowing() && find( w, type ) != null ) return w;
		return null;
	}

	static <T> T find( Component c, Class<T> type ) {
		if( type.isInstance( c ) ) return type.cast( c );
		if( c instanceof Container )
			for( Component child : ( (Container)c ).getComponents() ) {
				T found = find( child, type );
				if( found != null ) return found;
			}
		return null;
	}
}
