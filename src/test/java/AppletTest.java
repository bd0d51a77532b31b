import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The applet's file, shell and small jobs, called as the page's script calls them. */
public class AppletTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static ax3 ax;

	@BeforeClass
	public static void page() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut( new PrintStream( printed, true ) );
		try {
			ax = Page.open();
		} finally {
			System.setOut( out );
		}
		assertTrue( printed.toString().contains( "AX started." ) );
	}

	static void expect( String message, Call call ) {
		try {
			call.run();
			fail( "expected GException: " + message );
		} catch( GException e ) {
			if( message != null ) assertEquals( message, e.getMessage() );
		} catch( Exception e ) {
			fail( "not a GException: " + e );
		}
	}

	interface Call {
		void run() throws Exception;
	}

	File file( String name, byte... content ) throws Exception {
		File f = new File( tmp.getRoot(), name );
		Files.write( f.toPath(), content );
		return f;
	}

	static byte[] bytes( String path ) throws Exception {
		return Files.readAllBytes( new File( path ).toPath() );
	}

	@Test
	public void versionGreetingAndTheDocumentedNoOps() throws Exception {
		assertEquals( "458.33", ax.GetVersion() );
		assertEquals( "Hello7", ax.Hello( 7 ) );
		ax3.Reg( "key" );
		assertFalse( ax.crypto_verify( "content", "pkcs7" ) );
	}

	@Test
	public void sleepRefusesASecondOrMore() throws Exception {
		ax.Sleep( 10 );
		expect( "Sleep much", () -> ax.Sleep( 1000 ) );
	}

	@Test
	public void tempFileFromTextKeepsTheLowByteOfEachChar() throws Exception {
		String path = ax.file_saveTempS( "doc.txt", "A\u0141\u00ff" );
		assertTrue( new File( path ).getName().matches( "gor.*\\.txt" ) );
		assertArrayEquals( new byte[] { 'A', 'A', (byte)0xff }, bytes( path ) );
	}

	@Test
	public void tempFileFromBase64IsDecoded() throws Exception {
		String path = ax.file_saveTempB( "scan.pdf", "AP8=" );
		assertTrue( path.endsWith( ".pdf" ) );
		assertArrayEquals( new byte[] { 0, (byte)0xff }, bytes( path ) );
	}

	@Test
	public void aTempNameIsReleasedOnce() throws Exception {
		String path = ax.file_saveTempS( "a.txt", "x" );
		ax.file_deleteTemp( path );
		expect( "Temp not allocated.", () -> ax.file_deleteTemp( path ) );
		expect( "Temp not allocated.", () -> ax.file_deleteTemp( "/never/saved.txt" ) );
	}

	@Test
	public void dateAndSize() throws Exception {
		File f = file( "f.bin", (byte)1, (byte)2, (byte)3 );
		f.setLastModified( 1500000000000L );
		assertEquals( 1500000000000L, ax.file_getDate( f.getPath() ) );
		assertEquals( 3, ax.file_getSize( f.getPath() ) );
	}

	@Test
	public void loadGivesEveryByteBack() throws Exception {
		File f = file( "f.bin", (byte)0, (byte)0xff );
		assertEquals( "\u0000\u00ff", ax.file_loadB( f.getPath() ) );
		assertEquals( "AP8=", ax.file_loadS( f.getPath() ) );
		expect( null, () -> ax.file_loadS( new File( tmp.getRoot(), "missing" ).getPath() ) );
	}

	@Test
	public void multipartWithSignatureAndTimestamp() throws Exception {
		File f = file( "f.bin", (byte)0, (byte)0xff );
		assertEquals( "--B\r\n"
				+ "Content-Disposition: form-data; name=\"ax_upload\"; filename=\"_b64_f.bin\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\nAP8=\r\n"
				+ "--B\r\n"
				+ "Content-Disposition: form-data; name=\"ax_signature\"; filename=\"sig.p7s\"\r\n"
				+ "Content-Type: application/pkcs7-signature\r\n\r\nSIG\r\n"
				+ "--B\r\n"
				+ "Content-Disposition: form-data; name=\"ax_tstamp\"; filename=\"stmp.tsr\"\r\n"
				+ "Content-Type: application/timestamp-reply\r\n\r\nTS\r\n"
				+ "--B--\r\n", ax.file_loadMultipart2( "B", f.getPath(), "SIG", "TS" ) );
		assertEquals( "--B\r\n"
				+ "Content-Disposition: form-data; name=\"ax_upload\"; filename=\"_b64_f.bin\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\nAP8=\r\n"
				+ "--B--\r\n", ax.file_loadMultipart( "B", f.getPath(), "" ) );
		assertEquals( "--B\r\n"
				+ "Content-Disposition: form-data; name=\"ax_upload\"; filename=\"_b64_\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n\r\n"
				+ "--B--\r\n", ax.file_loadMultipart( "B", null, null ) );
	}

	@Test
	public void moveIntoAPeriodFolder() throws Exception {
		File f = file( "invoice.xml", (byte)7 );
		ax.file_moveToSubfolder( f.getPath(), "2026-12" );
		assertFalse( f.exists() );
		assertArrayEquals( new byte[] { 7 }, bytes( new File( tmp.getRoot(), "2026-12/invoice.xml" ).getPath() ) );
	}

	@Test
	public void listAFolder() throws Exception {
		file( "a.TXT" );
		file( "b.txt" );
		file( "btxt" );
		file( "c.doc" );
		String dir = tmp.getRoot().getPath();
		assertEquals( "a.TXT:b.txt", sorted( ax.file_enumFiles( dir, "*.txt" ) ) );
		assertEquals( "b.txt", ax.file_enumFiles( dir, "b?txt" ) );
		assertEquals( "a.TXT:b.txt:btxt:c.doc", sorted( ax.file_enumFiles( dir, "undefined" ) ) );
		expect( null, () -> ax.file_enumFiles( dir + "/missing", "" ) );
	}

	static String sorted( String names ) {
		String[] a = names.split( ":" );
		Arrays.sort( a );
		return String.join( ":", a );
	}

	@Test
	public void desktopAndHome() throws Exception {
		assertEquals( System.getProperty( "user.home" ), ax.shell_getHome() );
		if( Desktop.isDesktopSupported() ) assertEquals( 0, ax.shell_detect( "" ) );
		else expect( null, () -> ax.shell_detect( "" ) );
		String missing = new File( tmp.getRoot(), "missing.pdf" ).getPath();
		expect( null, () -> ax.shell_open( missing ) );
		expect( null, () -> ax.shell_print( missing ) );
	}
}
