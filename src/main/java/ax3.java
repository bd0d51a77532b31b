/*
 * Exposes to the hosting page file operations on the client machine and PKCS7 signing with a
 * certificate from the local keystore. Most public methods run a worker method inside
 * AccessController.doPrivileged, so the work uses the applet's own permissions rather than those
 * of the calling script, and they rethrow any failure as GException. Binary data crosses to the
 * page either as Base64 or as a string holding one byte per char. The save methods record the
 * paths they create in _tempNames, which file_deleteTemp checks. Signing picks a certificate that
 * has a private key, showing a selector dialog whose state (_selector, _selectedCert) is kept
 * across calls. It then returns the Base64 of the crypto.gen output.
 */
import java.applet.Applet;
import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.PrivilegedExceptionAction;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import biz.source_code.base64Coder.Base64Coder;

public class ax3 extends Applet {
	/************************************************************/

	// AX Methods

	/**
	 * GetVersion
	 * return AX version
	 */
	public String GetVersion() {
		// Version string returned to callers and printed in Hello's log line.
		return "458.33";
	}
	
	/**
	 * Hello
	 * return hello with an add on
	 */
	public String Hello( int n ) {
		System.out.println( "AX: " + GetVersion() +" Hello." );
		// For example, Hello(5) returns "Hello5".
		return "Hello"+Integer.toString( n );
	}

	/**
	 * Sleep
	 * sleeps some milliseconds
	 */
	public void Sleep( int msec ) throws GException {
		System.out.println( "AX: Sleep " + msec );
		// Requests of 1000 ms or more are rejected before any sleeping, so 999 ms is the longest
		// accepted value.
		if( msec>=1000 ) throw new GException( "Sleep much" ); 
		try {
			// An interrupt ends the sleep early and is ignored, so the call can return before msec
			// has passed.
			Thread.sleep( msec );
		} catch ( InterruptedException ie ) {
		}
	}
	
	
	/**
	 * Reg
	 * bez ucinku
	 */
	public static void Reg( String Key ) throws GException {
	}

	/**
	 * file_saveTempS
	 * saves temp file and returns file name
	 */
	public String file_saveTempS( final String name, final String content ) throws Exception {
		// content.length() runs outside the try, so a null content throws NullPointerException
		// directly instead of GException.
		System.out.println( "AX: file_saveTempS: len=" + content.length() );
		try {
			// The cast matches file_saveTemp2's String result. A checked exception from run()
			// arrives wrapped in PrivilegedActionException, and the catch below wraps that again.
			return (String)AccessController.doPrivileged(
				new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						return file_saveTemp2( name, content );
					}
				}
			);
		} catch( Exception e ) {
			throw new GException( e );
		}
	}
	
	/**
	 * file_saveTempB
	 * saves temp file and returns file name
	 */
	public String file_saveTempB( final String name, Object content ) throws Exception {
		System.out.println( "AX: file_saveTempB: " + content.getClass().getName() );
		// A String is taken as Base64 and decoded to byte[]. file_saveTempS instead passes its
		// String on, so file_saveTemp2 keeps the low byte of each char.
		if( content instanceof String )	{
			content = Base64Coder.decode( (String)content );
			System.out.println( "AX: file_saveTempB. base64 decoded" );
		}
		// The anonymous action can only capture final locals, and content is reassigned above, so
		// a final copy is needed.
		final Object _content = content;
	
		try {
			return (String)AccessController.doPrivileged(
				new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						return file_saveTemp2( name, _content );
					}
				}
			);
		} catch( Exception e ) {
			throw new GException( e );
		}
	}
	
	private String file_saveTemp2( String name, Object content ) throws GException {
		System.out.println( "AX: file_saveTemp " + name );
		
		byte[] content_src;
		
		// byte[] is written as is. Any type other than byte[] or String is rejected below.
		if( content instanceof byte[] ) { // ziskam octety
			content_src = (byte[])content;
			System.out.println( "AX: binary content" );
		} else if( content instanceof String ) { // zkonvertuju String na byte[]
			String s = (String)content;
			int l = s.length();
			System.out.println( "AX: content from string conversion (len=" + Integer.toString(l) + ")" );
			content_src = new byte[l];
			for( int i=0; i<l; i++ ) content_src[i] = (byte) ( s.charAt(i) & 0XFF );
		} else {
			throw new GException( "unknown content of type " + content.getClass().getName() );
		}
		try {
			// Only the part from the last dot is kept as the temp-file suffix. "C:\in\report.pdf"
			// gives ".pdf", and the file becomes something like gor12345.pdf. With no dot (p = -1)
			// or a leading dot (p = 0), the whole name becomes the suffix.
			int p = name.lastIndexOf( '.' );
			if( p>0 ) name = name.substring( p );
			File file = File.createTempFile( "gor", name );
			// The file is removed at normal JVM exit, not by file_deleteTemp.
			file.deleteOnExit();
			try( FileOutputStream fos = new FileOutputStream( file ) ) {
				fos.write( content_src );
			}
			// The canonical path is both recorded and returned, so file_deleteTemp must be given
			// exactly this string.
			String s = file.getCanonicalPath();
			_tempNames.add( s ); // prida se do mnoziny
			System.out.println( "AX: file_saveTemp saved to " + s );
			return s;
		} catch( FileNotFoundException ff ) {
			throw new GException( ff );
		} catch( IOException ee ) {
			throw new GException( ee );
		}
	}
	
	/**
	 * file_deleteTemp 
	 * Uvolni jmeno alokovane k temp souboru.
	 */
	public void file_deleteTemp( final String name ) throws Exception {
		try {
			AccessController.doPrivileged(
				new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						file_deleteTemp2( name );
						return null;
					}
				}
			);
		} catch( Exception e ) {
			throw new GException( e );
		}
	}

	/**
	 * Drops only the bookkeeping entry. The file stays on disk until deleteOnExit removes it.
	 */
	public void file_deleteTemp2( String name ) throws GException {
		System.out.println( "AX: file_deleteTemp " + name );
		// A name never returned by a save method, or one already released, is rejected.
		if( ! _tempNames.contains( name )) throw new GException( "Temp not allocated." );
		_tempNames.remove( name );
	}
	
	
	/**
	 * file_getDate 
	 * Vrati datum posledni zmeny souboru.
	 */
	public long file_getDate( final String name ) throws Exception {
		try {
			return (Long)AccessController.doPrivileged(
				new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						System.out.println( "AX: file_getDate " + name );
						// File.lastModified gives 0 for a missing file, so a missing file is not
						// an error here. The long is boxed to the Long cast above.
						return ( new File( name ) ).lastModified();
					}
				}
			);
		} catch( Exception e ) {
			throw new GException( e );
		}
	}
	
	
	/**
	 * file_getSize 
	 * Vrati velikost souboru.
	 */
	public long file_getSize( final String name ) throws Exception {
		try {
			return (Long)AccessController.doPrivileged(
				new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						System.out.println( "AX: file_getSize " + name );
						// File.length likewise returns 0 for a missing file.
						return ( new File( name ) ).length();
					}
				}
			);
		} catch( Exception e ) {
			throw new GException( e );
		}
	}
	

	/**
	 * file_loadB
	 * Vrati obsah souboru jako octety, osmibitove znaky.
	 */
	public String file_loadB( final String name ) throws Exception {
		try {
			byte[] byte_data = (byte[])AccessController.doPrivileged(
				new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						return file_load2( name );
					}
				}
			);
			// Latin-1 maps each byte 0..255 to the char of the same value, so the page receives
			// one char per byte. This is the reverse of the conversion in file_saveTemp2.
			return new String( byte_data, "latin1" );
		} catch( Exception e ) {
			throw new GException( e );
		}
	}
	

	/**
	 * file_loadS
	 * Vrati obsah souboru v mime64.
	 */
	public String file_loadS( final String name ) throws Exception {
		try {
			byte[] byte_data = (byte[])AccessController.doPrivileged(
				new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						return file_load2( name );
					}
				}
			);
			// Base64 text of the raw bytes. file_loadMultipart2 uses this form as the upload body.
			return new String( Base64Coder.encode( byte_data ) );
		} catch( Exception e ) {
			throw new GException( e );
		}
	}


	/**
	 * Shared by both load methods. The buffer is sized from the file length, taken before the
	 * stream is opened, and returned after a single read call.
	 */
	public byte[] file_load2( String name ) throws GException {
		System.out.println( "AX: file_load " + name );
		File f = new File( name );
		byte[] buf = new byte[(int)f.length()];
		try( FileInputStream is = new FileInputStream( f ) ) {

			is.read( buf );

			return buf;		
		} catch( FileNotFoundException ff ) {
			throw new GException( ff );
		} catch( IOException ee ) {
			throw new GException( ee );
		}
	}

	/**
	 * file_loadMultipart
	 * Z daneho souboru udela cely multipart a vrati ho v jednom Stringu pripravenem 
	 * k odeslani. Je treba zadat tez boundary bez --
	 */
	public String file_loadMultipart( String boundary, String name, String signature ) throws Exception {
		// A null timestamp means no ax_tstamp part is emitted.
		return file_loadMultipart2( boundary, name, signature, null );
	}
	
	/**
	 * file_loadMultipart2
	 * Z daneho souboru udela cely multipart a vrati ho v jednom Stringu pripravenem 
	 * k odeslani. Je treba zadat tez boundary bez --
	 * Podpis a casove razitko se vlozi beze zmeny.
	 */
	public String file_loadMultipart2( String boundary, String name, String signature, String tstamp ) throws Exception {
		System.out.println( "AX: file_loadMultipart \"" + name + "\"" );
		System.out.println( "AX: file_loadMultipart boundary:" + boundary );
		
		// Part delimiters are "--" plus the boundary. The closing delimiter below adds a further
		// "--".
		String bond = "--" + boundary;  
		
		// A null name gives File(""), so the filename becomes "_b64_" and the body stays empty.
		File inputFile = new File( name != null ? name : "" ); // soubor
		String imf = ""; // pokud je <>,  musi existovat (im=input mime stream) 
		// The body is Base64 text, not raw bytes, and the filename is prefixed "_b64_". For
		// example, "C:\x\a.pdf" gives filename="_b64_a.pdf".
		if( name != null && name.length()>0 ) imf = file_loadS( name );
			
		String multi = "";
		// head of part
		multi += bond + "\r\n";
		// Only the last path component of name goes into the filename.
		multi += "Content-Disposition: form-data; name=\"ax_upload\"; filename=\"_b64_"+inputFile.getName()+"\"\r\n";
		multi += "Content-Type: application/octet-stream\r\n";
		
		// The empty line ends the part headers. The CRLF after the body comes before the next
		// delimiter.
		multi += "\r\n";
		multi += imf; 
		multi += "\r\n";
		
		// The signature part is added only when non-empty. Its text is inserted unchanged, so the
		// caller supplies it ready to send (crypto_sign returns Base64).
		if( signature != null && signature.length()>0 ) {
			System.out.println( "AX: file_loadMultipart signature:" + signature );
			multi += bond + "\r\n";
			multi += "Content-Disposition: form-data; name=\"ax_signature\"; filename=\"sig.p7s\"\r\n";
			multi += "Content-Type: application/pkcs7-signature\r\n";
			
			multi += "\r\n";
			multi += signature; 
			multi += "\r\n";
		}

		// The timestamp part follows the same rule and order: it always comes after the signature,
		// when both are present.
		if( tstamp != null && tstamp.length()>0 ) {
			System.out.println( "AX: file_loadMultipart tstamp:" + tstamp );
			multi += bond + "\r\n";
			multi += "Content-Disposition: form-data; name=\"ax_tstamp\"; filename=\"stmp.tsr\"\r\n";
			multi += "Content-Type: application/timestamp-reply\r\n";
			
			multi += "\r\n";
			multi += tstamp; 
			multi += "\r\n";
		}
		// boundary ukoncovaci
		
		multi += bond + "--" + "\r\n";
		
		return multi;
	}
	
	/**
	 * file_moveToSubfolder
	 * Presune soubor do podslozky obdobi v jeho adresari, vznikne /OBDOBI/Souborek.xxx.
	 */
	public void file_moveToSubfolder( final String src, final String obdobi ) throws Exception {
		try {
			AccessController.doPrivileged(
				new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						file_moveToSubfolder2( src, obdobi );
						return null;
					}
				}
			);
		} catch( Exception e ) {
			throw new GException( e );
		}
	}
	
	public void file_moveToSubfolder2( String src, String obdobi ) throws GException {
		System.out.println( "AX: file_moveToSubfolder " + src + " to " + obdobi );
		File fsrc = new File( src );
		// If src has no parent, getParentFile is null and File(null, obdobi) resolves obdobi
		// against the working directory.
		File fdupdir = fsrc.getParentFile();
		File fddir = new File( fdupdir, obdobi  );
		File fdfile = new File( fddir, fsrc.getName() );
		try {
			// The mkdir result is not checked: an existing folder returns false and the move still
			// goes ahead.
			fddir.mkdir();
		} catch( SecurityException s ) {
			throw new GException( s );
		}
		try {
			// renameTo reports failure only through its boolean, for example when the target
			// exists or lies on another volume, so false is turned into an exception.
			if( !fsrc.renameTo( fdfile ) ) throw new GException( "File not moved." );
		} catch( SecurityException s ) {
			throw new GException( s );
		}
	}
	
	/**
	 * file_openDialog 
	 * Vrati jmeno souboru pres dialog.
	 */
	public String file_openDialog( String folder, String type, String name ) throws Exception {
		// chks turns the text "undefined" into an empty string. A null argument throws
		// NullPointerException here, outside the try.
		final String _folder = chks(folder);
		final String _type = chks(type);
		final String _name = chks(name);
		try {
			return (String)AccessController.doPrivileged(
				new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						System.out.println( "AX: file_openDialog " + _folder );
						JFileChooser chooser = new JFileChooser( _folder );
						// Only files with the _type extension are offered. For example, "pdf"
						// shows the description "*.pdf".
						FileNameExtensionFilter filter = new FileNameExtensionFilter(
						        "*."+_type, _type );
						chooser.setFileFilter( filter);
						chooser.setDialogTitle( _name );
						// A null parent leaves the dialog without an owner window.
						int returnVal = chooser.showOpenDialog( null );
						if(returnVal == JFileChooser.APPROVE_OPTION) {
						    System.out.println("You chose to open this file: " +
						        chooser.getSelectedFile().toString() );
						    return chooser.getSelectedFile().getAbsolutePath();
						} else {
							// Cancel or error yields "", which callers must test for instead of a
							// path.
							return "";
						}
					}
				}
			);
		} catch( Exception e ) {
			throw new GException( e );
		}
	}
	
	/**
	 * file_saveDialog 
	 * Zpet zapise soubor do daneho adare jako novy  - vrati nove jmeno souboru pres dialog.
	 */
	public String file_saveDialog( String folder, String fname, String type, String name ) throws Exception {
		final String _folder = chks(folder);
		final String _fname = chks(fname);
		final String _type = chks(type);
		final String _name = chks(name);
		try {
			return (String)AccessController.doPrivileged(
				new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						return file_saveDialog2( _folder, _fname, _type, _name );
					}
				}
			);
		} catch( Exception e ) {
			throw new GException( e );
		}
	}
	
	/**
	 * file_copyWithDialog 
	 * Zkopiruje data do daneho adresare dokopy a vrati nove jmeno souboru jako kopie dle uzivatele jmeno souboru pres dialog.
	 */
	public String file_copyWithDialog( String folder, String fname, String type, String name ) throws Exception {
		final String _folder = chks(folder);
		final String _fname = chks(fname);
		final String _type = chks(type);
		final String _name = chks(name);
		try {
			return (String)AccessController.doPrivileged(
				new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						// file_saveAs2 shows the save dialog and then copies the file.
						return file_saveAs2( _folder, _fname, _type, _name );
					}
				}
			);
		} catch( Exception e ) {
			throw new GException( e );
		}
	}
	
	/**
	 * file_browseFolderDialog 
	 * preda slozku kam byt zapsan zpet zpracovany soubor
	 */
	public String file_browseFolderDialog( String folder, String name ) throws GException {
		// Captured so the folder dialog is owned by the applet, unlike the open and save dialogs,
		// which pass null.
		final ax3 _parent = this;
		final String _folder = chks(folder);
		final String _name = chks(name);
		try {
			return (String)AccessController.doPrivileged(
				new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						System.out.println( "AX: file_browseFolderDialog " + _folder );
						// Creates the start folder, including missing parents, so the chooser can
						// open inside it.
						new File(_folder).mkdirs();
						JFileChooser chooser = new JFileChooser( _folder );
						chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
						chooser.setAcceptAllFileFilterUsed(false);
						chooser.setDialogTitle( _name );
						int returnVal = chooser.showSaveDialog( _parent );
						if(returnVal == JFileChooser.APPROVE_OPTION) {
							String ret = chooser.getSelectedFile().getAbsolutePath();
						    System.out.println("You chose to save to this folder: " + ret );
						    return ret;
						} else {
							return "";
						}
					}
				}
			);
		} catch( Exception e ) {
			throw new GException( e );
		}
	}
		
	
	/**
	 * Joins tokens with the delimiter between them. For example, (":", "a", "b") gives "a:b", and
	 * no tokens gives "". A null array throws NullPointerException in the loop.
	 */
	public static String join( CharSequence delimiter, CharSequence... tokens ) {
		StringBuilder builder = new StringBuilder( 512 );
		boolean firstTime = true;
		for ( Object token : tokens ) {
			if( firstTime ) {
				firstTime = false;
			} else {
				builder.append( delimiter );
			}
			builder.append( token );
		}
		return builder.toString();
	}

	private class Filter implements FilenameFilter {
		Pattern _p;

		public Filter( String s ) {
			// Turns a wildcard into a regex. The dots are escaped first, because replacing "*"
			// with ".*" first would let that new dot be escaped too. For example, "*.PDF" becomes
			// ".*\.PDF", which matches "a.pdf" because matching ignores case.
			_p = Pattern.compile( s.replace(".","\\.").replace("*",".*").replace("?","."), Pattern.CASE_INSENSITIVE );
		}

		public boolean accept( File f, String s ) {
			// matches() needs the whole file name to fit the pattern, not just a substring.
			return _p.matcher(s).matches();
		}
	}
	
	/**
	 * file_enumFiles
	 * Vrati jmena souboru v adresari oddelena dvojteckou.
	 */
	public String file_enumFiles( String folder, String wildcard ) throws GException {
		final String _path = chks(folder);
		final String _pattern = chks(wildcard);
		try {
			return (String)AccessController.doPrivileged(
				new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						System.out.println( "AX: file_enumFiles " + _path );
						File f = new File( _path );
						String[] ary;
						// An empty wildcard lists every entry, including subfolders.
						if( _pattern.length()==0 )
							ary = f.list();
						else
							ary = f.list( new Filter( _pattern ) );
						// If the path is not a directory, File.list returns null, and join throws
						// NullPointerException, which reaches the caller as GException.
						return join( ":", ary );
					}
				}
			);
		} catch( Exception e ) {
			throw new GException( e );
		}
	}

	/**
	 * file_saveDialog2
	 * Zpet zapise soubor do daneho adare jako novy  - vrati nove jmeno souboru pres dialog.
	 */
	public String file_saveDialog2( String folder, String fname, String ftype, String name ) throws GException {
		System.out.println( "AX: file_saveDialog " + folder + ", " + fname );
		// Only the last name component of fname is suggested. The folder argument decides the
		// starting directory.
		String fnameonly = (new File( fname )).getName();
		new File(folder).mkdirs();
		JFileChooser chooser = new JFileChooser( folder );
		// An empty type is taken from the suggested name's extension, so "a.b.pdf" gives "pdf".
		// With no dot, or a name ending in a dot, it stays empty, and FileNameExtensionFilter then
		// throws IllegalArgumentException.
		if( "".equals( ftype ) ) {
			int i = fnameonly.lastIndexOf( '.' );
			if( i>=0 )
				ftype = fnameonly.substring( i+1 );
		}
		FileNameExtensionFilter filter = new FileNameExtensionFilter(
		        "*."+ftype, ftype );
		chooser.setFileFilter( filter);
		chooser.setDialogTitle( name );
		// Pre-fills the dialog's file name field with fnameonly.
		chooser.setSelectedFile( new File(fnameonly) );
		int returnVal = chooser.showSaveDialog( null );
		if(returnVal == JFileChooser.APPROVE_OPTION) {
		    System.out.println("You chose to save to this file: " +
		        chooser.getSelectedFile().toString() );
		    return chooser.getSelectedFile().getAbsolutePath();
		} else {
			return "";
		}
	}

	/**
	 * Chunk size for the copy loop in file_saveAs2.
	 */
	static private int bufferSize = 4096;
	
	/**
	 * file_saveAs2
	 * Zkopiruje soubor fname do noveho pres dialog od uzivatele.
	 */
	public String file_saveAs2( String folder, String fname, String ftype, String name ) throws GException {
		System.out.println( "AX: file_saveAs " + fname );
		File iFile = new File( fname );
		File f = new File ( folder );
		// folder is used as a full suggested target path: "C:\out\copy.pdf" opens the dialog in
		// "C:\out" and suggests "copy.pdf". fname is the file to copy.
		String outf = file_saveDialog2( f.getParent(), f.getName(), ftype, name );
		// On cancel, file_saveDialog2 returns the "" literal, and nothing is copied.
		if(outf!="") {
			File oFile = new File ( outf );
			// Refuses to overwrite an existing file, since the chooser may have picked one.
			if( oFile.exists() )  throw new GException( "File already exists." );
			try( FileInputStream fis  = new FileInputStream( iFile );
					FileOutputStream fos = new FileOutputStream( oFile ) ) {
				int read;
				byte[] buf = new byte[bufferSize];
				// read returns -1 at end of file, and only the bytes read in each pass are
				// written.
				while( (read=fis.read( buf ))>=0 )  {
					fos.write( buf, 0, read );
				}
			} catch( Exception e ) {
				throw new GException( e );
			}
			
		}
		// Returns the new path, or "" when the user cancelled.
		return outf;
	}
	/**
	 * shell_open
	 * Otevre soubor fname dle systemovych bindingu.
	 */
	public void shell_open( final String fname ) throws Exception {
		try {
			AccessController.doPrivileged(
				new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						shell_open2( fname );
						return null;
					}
				}
			);
		} catch( Exception e ) {
			throw new GException( e );
		}
	}
	
	/**
	 * shell_print
	 * Tiskne soubor fname dle systemovych bindingu.
	 */
	public void shell_print( final String fname ) throws Exception {
		try {
			AccessController.doPrivileged(
				new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						shell_print2( fname );
						return null;
					}
				}
			);
		} catch( Exception e ) {
			throw new GException( e );
		}
	}
	
	public void shell_open2( String fname ) throws GException {
		System.out.println( "AX: shell_open " + fname );
		// getDesktop throws UnsupportedOperationException on platforms without Desktop support, so
		// support is checked first and reported as GException.
		if( !Desktop.isDesktopSupported() ) throw new GException( "Desktop not supported." );
		try {
			// Opens the file with the application the operating system associates with it. An
			// IOException is logged and rethrown as GException.
			Desktop.getDesktop().open( new File(fname) );
		} catch( IOException e ) {
			// If an exception should occur with the local path or Desktop does not have any default
			// application associated with the file, print the stack trace and report it to the page
			System.out.println( "exception in shell_open" );
			e.printStackTrace();
			throw new GException( e );
		}
	}

	public void shell_print2( String fname ) throws GException {
		System.out.println( "AX: shell_print " + fname );
		if( !Desktop.isDesktopSupported() ) throw new GException( "Desktop not supported." );
		try {
			// Sends the file to the associated application's print action. Errors are handled as
			// in shell_open2.
			Desktop.getDesktop().print( new File(fname) );
		} catch( IOException e ) {
			// If an exception should occur with the local path or Desktop does not have any default
			// application associated with the file, print the stack trace and report it to the page
			System.out.println( "exception in shell_print" );
			e.printStackTrace();
			throw new GException( e );
		}
	}
	
	
	/**
	 * shell_getHome 
	 * Vrati home.
	 */
	public String shell_getHome() throws GException {
		try {
			String s = (String) AccessController.doPrivileged(
				new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						// Reading user.home is done inside the privileged block.
						return System.getProperty( "user.home" );
					}
				}
			);
			System.out.println( "AX: shell_getHome = " + s );
			return s;
		} catch( Exception e ) {
			throw new GException( e );
		}
	}
	
	
	/**
	 * shell_detect 
	 * Pokud je Desktop dostupny, vrati 0.
	 */
	public long shell_detect( final String fname ) throws GException {
		try {
			return (Long) AccessController.doPrivileged(
				new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						// Returns 0 only if getDesktop succeeds. On an unsupported platform, its
						// exception comes back as GException.
						Desktop.getDesktop();
						return 0L;
					}
				}
			);
		} catch( Exception e ) {
			throw new GException( e );
		}
	}


	/**
	 * crypto_sign
	 * Vrati podpis obsahu souboru v base64.
	 */
	public String crypto_sign( final String fname ) throws Exception {
		try {
			return (String)AccessController.doPrivileged( //vygenerovat podpis po javovsku:
				new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						return crypto_sign2( fname );
					}
				}
			);
		} catch( Exception e  ) { 
			// cannot get Certificate - no keystore 
			throw new GException( e );
		}
	}
	
	
	/**
	 * crypto_verify
	 * Neimplementovano, vraci vzdy false.
	 */
	public boolean crypto_verify( String content, String pkcs7 ) throws Exception {
		// pkcs7 - raw
		// content - raw
		return false;
	}

	/**
	 * crypto_signString
	 * Vrati podpis retezce v base64.
	 */
	public String crypto_signString( final String data ) throws Exception {
		try {
			return (String)AccessController.doPrivileged( //vygenerovat podpis po javovsku
				new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						return crypto_signString2( data );
					}
				}
			);
		} catch( Exception e  ) { 
			// cannot get Certificate - no keystore 
			throw new GException( e );
		}
	}
	
	/**
	 * Loads the keystore and gathers candidate certificates that have keys. It then chooses one,
	 * obtains its private key, asking for a password if needed, and returns Base64 of the
	 * crypto.gen output for the stream.
	 */
	private String crypto_sign_internal( InputStream is ) throws Exception {
			
			KeyStore store;
			try {
				// Windows-MY is the Windows user certificate store and needs no input stream. On
				// other systems, getInstance throws KeyStoreException and the catch below is used.
				store = KeyStore.getInstance("Windows-MY");
				store.load(null);
			} catch (KeyStoreException e) {
				// mimo Windows se pouzije .keystore
				store = KeyStore.getInstance(KeyStore.getDefaultType());
				// The fallback reads ".keystore" from the working directory, using the default
				// keystore type and a null password.
				store.load(new FileInputStream(".keystore"),null);
			}
			System.out.println( "AX: using keystore: " + store.getType() );
			ArrayList<String> aliasesWithDuplicity = Collections.list( store.aliases() );
			HashSet<String> aliasesWithoutDuplicity = new HashSet<String>( aliasesWithDuplicity );
			// The store can list the same alias more than once. A list longer than its set shows
			// duplicates: for example, ["A","A","B"] has size 3 against a set of 2.
			if( aliasesWithDuplicity.size() > aliasesWithoutDuplicity.size() ) { 
				System.out.println( "AX Warning: detekovany duplicitni aliasy v "+store.getType()+" ulozisti: "+aliasesWithDuplicity );
				_fixAliases( store );
				System.out.println( "AX: opraveny duplicitni aliasy" );
			}
			X509Certificate userCertificate = null;
			// Aliases are read again so that names renamed by _fixAliases are used.
			Enumeration<String> aliases = store.aliases();
			ArrayList<X509Certificate> withKey = new ArrayList<X509Certificate>();
			
			while (aliases.hasMoreElements()){
				String alias = aliases.nextElement();
				System.out.println( "debug: certificate alias = " + alias );
				boolean hasKey;
				try {
					// A null password is tried first. An entry without a key gives null, so hasKey
					// is false. An UnrecoverableKeyException means a key exists but needs a
					// password, so the entry still counts.
					hasKey = store.getKey( alias, null ) instanceof PrivateKey;
				} catch( UnrecoverableKeyException e ) {			
					hasKey = true;
				}
				if( hasKey ) {
					Certificate c = store.getCertificate( alias );
					if( c instanceof X509Certificate ) {
						// Only certificates accepted by crypto.validateCert become candidates, and
						// the first one is the default.
						if (crypto.validateCert((X509Certificate) c)){
							withKey.add((X509Certificate) c);
							if (userCertificate == null)
								userCertificate = (X509Certificate) c;
						} else { 
							System.out.println( "AX: certificate " + alias + " is not validated" );
						}
					}
				}
			}
			// One candidate is used directly. Two or more go through the selector, which is
			// created once and kept with the applet.
			if (withKey.size()>1){
				if( _selector == null ) _selector = new ClientcertSelector(null);
				if( !_selector.useForever() ) { // po "Always sign" se uz nevybira
					System.out.println( "AX: certificate selector dialog is showing..." );
					_selectedCert = _selector.selectCert(withKey.toArray(new X509Certificate[withKey.size()]));
					System.out.println( "AX: certificate chosen by user." );
				}
				// This replaces the default with the stored choice, so when _selectedCert is null
				// the check below throws.
				userCertificate = _selectedCert;
			}
			
			if( userCertificate==null ) {
				throw new Exception("No certificate found");
			}

			
			
			 // ja dam do promenne primo alias
			String alias = store.getCertificateAlias( userCertificate );
			// The alias comes from the chosen certificate, so duplicate aliases must already have
			// been renamed for it to identify the right entry.
			System.out.println( "AX: using certificate " + alias );
			PrivateKey userPrivateKey = null;
			String userPass = null;
			// opakuje dotaz na heslo, dokud klic nejde nacist nebo uzivatel dialog nezrusi
			while( userPrivateKey == null ) {
				try {
					// On the first pass userPass is null, so the key is requested without a
					// password.
					if( userPass != null )
						userPrivateKey = (PrivateKey)store.getKey(alias, userPass.toCharArray());
					else
						userPrivateKey = (PrivateKey)store.getKey(alias, null );
					break; // nacten, nebo alias klic nema
				} catch( UnrecoverableKeyException u ) {
					userPass = JOptionPane.showInputDialog(this, 
							"Enter password");
					// A typed password retries the load. Cancel returns null and falls through to
					// the break, leaving the key null.
					if( userPass != null ) continue;
				}
				break;
			}
			// Reached when the user cancelled the password prompt, or when the alias gave no key.
			if (userPrivateKey==null) throw new Exception("No certificate found (2)");

			// The certificate, its private key, the stored chain for the same alias and the data
			// stream are passed to crypto.gen, and its bytes are encoded to Base64 for the page.
			byte[] sig = crypto.gen(
					userCertificate, 
					userPrivateKey, 
					store.getCertificateChain(alias),
					is	);
			System.out.println( "AX: PKCS7 length: " + Integer.toString(sig.length) );
			return new String( Base64Coder.encode( sig ) );
			
	}

		public String crypto_sign2(  final String fname ) throws GException {
		System.out.println( "AX: crypto_sign " + fname );
		FileInputStream fis = null;
		try {
			// Signs the file's bytes as read from fname. The finally block closes the stream
			// whether signing succeeds or fails.
			fis = new FileInputStream( fname );
			final String s = crypto_sign_internal( fis );
			System.out.println( "AX: signature completed: " + s );
			return(s);
		 }
		 catch (Exception e) {
			System.out.println( "exception in crypto_sign" );
			e.printStackTrace();
    		throw new GException( e );
    	}
    	finally {
    		// An error while closing is ignored, so it cannot replace the signature result or the
    		// original exception.
    		try {
    			if( fis != null )
	    			fis.close();
    		}
    		catch( IOException e ) {
    		}
    	}
    }
		

	public String crypto_signString2(  final String data ) throws GException {
		System.out.println( "AX: crypto_signString" );
		InputStream is = null;
		try {
			// The signature covers the UTF-8 bytes of the string, so a verifier must use the same
			// encoding.
			byte[] sbuf = data.getBytes( "UTF-8" );
			is = new ByteArrayInputStream( sbuf );
			String s = crypto_sign_internal( is );
			System.out.println( "AX: signature completed: " + s );
			return(s);
		} catch( Exception e ) {
			System.out.println( "exception in crypto_signString" );
			e.printStackTrace();
    		throw new GException( e );
    	}
    }

	/**
	 * rename duplicate aliases in Windows-MY via reflection, appending the certificate hash code
	 */
	private static void _fixAliases( KeyStore store ) {
        try {
                // Reads KeyStore's private keyStoreSpi field to reach the provider object behind
                // the store.
                Field f0 = store.getClass().getDeclaredField( "keyStoreSpi" );
                f0.setAccessible( true );
                KeyStoreSpi keyStoreVal = (KeyStoreSpi)f0.get( store );
                // Changes are made only for the Windows-MY provider class. Any other keystore is
                // left as it is.
                if( "sun.security.mscapi.KeyStore$MY".equals( keyStoreVal.getClass().getName() ) ){
                        Field f1 = keyStoreVal.getClass().getEnclosingClass().getDeclaredField( "entries" );
                        f1.setAccessible( true );
                        // The entry collection belongs to the enclosing provider class, so the
                        // field is looked up there.
                        Collection<Object> entries2 = (Collection<Object>)f1.get( keyStoreVal );
                        for ( Object entry : entries2 ) {
                                Field f = entry.getClass().getDeclaredField( "certChain" );
                                f.setAccessible( true );
                                X509Certificate[] cert = (X509Certificate[])f.get( entry );
                                // The first certificate's hash code becomes the suffix. For
                                // example, alias "Signing" with hash 12345 becomes "Signing -
                                // 12345", so entries that shared a name become distinct.
                                String hashCode = Integer.toString( cert[0].hashCode() );
                                f = entry.getClass().getDeclaredField( "alias" );
                                f.setAccessible( true );
                                String alias= (String)f.get( entry );
                                System.out.println( "Alias: "+ alias +" HashCode: "+ hashCode );
                                // An alias already equal to the bare hash is left as it is.
                                if( !alias.equals( hashCode )){
                                	System.out.println( "Opravuji na: "+alias.concat( " - ").concat( hashCode ) );
                                    f.set( entry , alias.concat( " - ").concat( hashCode ) );
                                }
                        }
                }
        } catch( Exception e ){
                // Any reflection failure is printed and swallowed, so signing continues with the
                // original aliases.
                System.err.println( e );e.printStackTrace();
        }
	}
	
	/**
	 * utilita
	 */
	// vraci prazdny retezec pro undefined
	private String chks( String s ) {
	  // Treats the literal text "undefined" as an empty argument. Any other string, including "",
	  // is returned unchanged.
	  if( s.equals( "undefined") ) return "";
	  return s;
	}

	/************************************************************/

	// Applet
	
	HashSet _tempNames = new HashSet();
	/**
	 * Created lazily on the first multi-certificate signing and reused, so a "use forever" choice
	 * applies to later calls.
	 */
	ClientcertSelector _selector = null;
	/**
	 * The certificate last chosen in the selector. It is reused whenever the selector is not asked
	 * again.
	 */
	X509Certificate _selectedCert = null;
	
	public void start() {
		// Applet lifecycle hook; it only logs a start message.
		System.out.println( "Gordic AX started." );
	}
}
