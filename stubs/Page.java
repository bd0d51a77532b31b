// Stand-in for the web page and the browser's Java plug-in that host the applet ax3: no registry
// serves such a browser, so this file does their part and no more. It places ax3 in a window as
// the plug-in places it in the page, calls init() and start(), then takes one call a line from
// standard input (the method's name and its arguments, separated by tabs) as the page's script
// would make it, prints what the call returns or what it threw, and at the end calls stop() and
// destroy(). Run: java -cp "target/ax3.jar:target/lib/*" stubs/Page.java (under a display).
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Page {
	public static void main( String[] args ) throws Exception {
		ax3 applet = open();
		BufferedReader in = new BufferedReader( new InputStreamReader( System.in, "UTF-8" ) );
		for( String line; (line = in.readLine()) != null; ) {
			if( line.isEmpty() ) continue;
			String[] call = line.split( "\t", -1 );
			try {
				System.out.println( call( applet, call ) );
			} catch( InvocationTargetException e ) {
				System.out.println( e.getCause() );
			} catch( Exception e ) {
				System.out.println( e );
			}
		}
		applet.stop();
		applet.destroy();
		System.exit( 0 );
	}

	// the plug-in places the applet in the page, then inits and starts it
	static ax3 open() {
		ax3 applet = new ax3();
		Frame page = new Frame( "ax3" );
		page.add( applet );
		page.setSize( 400, 300 );
		page.setVisible( true );
		applet.init();
		applet.start();
		return applet;
	}

	// a JavaScript number becomes an int parameter, any other value is passed as the string typed
	static Object call( ax3 applet, String[] call ) throws Exception {
		for( Method m : ax3.class.getMethods() ) {
			Class<?>[] types = m.getParameterTypes();
			if( !m.getName().equals( call[0] ) || types.length != call.length - 1 ) continue;
			Object[] values = new Object[types.length];
			for( int i = 0; i < types.length; i++ )
				values[i] = types[i] == int.class ? Integer.valueOf( call[i + 1] ) : call[i + 1];
			Object result = m.invoke( applet, values );
			return m.getReturnType() == void.class ? "done" : result;
		}
		throw new NoSuchMethodException( call[0] + " with " + ( call.length - 1 ) + " arguments" );
	}
}
