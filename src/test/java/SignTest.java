/*
 * Checks the applet's signing against a ./.keystore that each test writes with keystore() before
 * opening a fresh applet through Page.open(). signer() verifies each Base64 PKCS#7 result with
 * Bouncy Castle over the expected bytes and returns the signer's name. Password prompts and the
 * ClientcertSelector are answered by a User thread held in user, which leave() interrupts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Button;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import biz.source_code.base64Coder.Base64Coder;

/** Signing with a certificate of ./.keystore (the tests' working directory), as outside Windows. */
public class SignTest {

	/**
	 * Milliseconds in a day: 24 × 60 × 60 × 1000.
	 */
	static final long DAY = 86400000L;

	Thread user;

	@BeforeClass
	public static void provider() {
		Security.addProvider( new BouncyCastleProvider() );
	}

	@After
	public void leave() {
		if( user != null ) user.interrupt();
	}

	/** writes ./.keystore with a key of the given password for each name (a common name or a whole DN), its certificate valid till now + days */
	static void keystore( String password, KeyPurposeId usage, long days, String... names ) throws Exception {
		// Makes the PKCS12 store keep its certificates without password-based encryption; the
		// store itself is then written with an empty password.
		System.setProperty( "keystore.pkcs12.certProtectionAlgorithm", "NONE" );
		KeyStore ks = KeyStore.getInstance( "PKCS12" );
		ks.load( null, null );
		KeyPairGenerator kpg = KeyPairGenerator.getInstance( "RSA" );
		kpg.initialize( 1024 );
		for( int i = 0; i < names.length; i++ ) {
			KeyPair kp = kpg.generateKeyPair();
			X509V3CertificateGenerator g = new X509V3CertificateGenerator();
			g.setSerialNumber( BigInteger.valueOf( i + 1 ) );
			// A name containing "=" is taken as a whole DN, so "O=Second" stays as it is while
			// "Alice" becomes "CN=Alice".
			X509Principal dn = new X509Principal( names[i].contains( "=" ) ? names[i] : "CN=" + names[i] );
			g.setIssuerDN( dn );
			g.setSubjectDN( dn );
			// With days 30 the certificate runs from two days ago to 30 days ahead; with days -1
			// it runs from three days ago to one day ago, so it has already expired.
			g.setNotBefore( new Date( System.currentTimeMillis() - 2 * DAY + Math.min( days, 0 ) * DAY ) );
			g.setNotAfter( new Date( System.currentTimeMillis() + days * DAY ) );
			g.setPublicKey( kp.getPublic() );
			g.setSignatureAlgorithm( "SHA1withRSA" );
			if( usage != null ) g.addExtension( X509Extensions.ExtendedKeyUsage, false, new ExtendedKeyUsage( usage ) );
			// The alias is the name itself, and the chain is the one self-signed certificate.
			ks.setKeyEntry( names[i], kp.getPrivate(), password.toCharArray(), new Certificate[] { g.generate( kp.getPrivate() ) } );
		}
		try( OutputStream out = new FileOutputStream( ".keystore" ) ) {
			ks.store( out, new char[0] );
		}
	}

	/** checks the Base64 PKCS#7 as SHA-1 with RSA over data and gives the signer's common name */
	static String signer( String pkcs7, byte[] data ) throws Exception {
		// The data is passed separately from the signature, so verification covers exactly these
		// bytes.
		CMSSignedData sd = new CMSSignedData( new CMSProcessableByteArray( data ), Base64Coder.decode( pkcs7 ) );
		SignerInformation si = (SignerInformation)sd.getSignerInfos().getSigners().iterator().next();
		X509Certificate cert = (X509Certificate)sd.getCertificatesAndCRLs( "Collection", "BC" )
				.getCertificates( si.getSID() ).iterator().next();
		assertEquals( "1.3.14.3.2.26", si.getDigestAlgOID() );
		assertEquals( "1.2.840.113549.1.1.1", si.getEncryptionAlgOID() );
		assertTrue( si.verify( cert, "BC" ) );
		// Only the "CN=" prefix is removed: "CN=Alice" gives "Alice", while "O=Second" is returned
		// whole.
		return cert.getSubjectDN().getName().replace( "CN=", "" );
	}

	@Test
	public void signsAFileAndAStringVerifiablyOverTheirBytesAlone() throws Exception {
		keystore( "", KeyPurposeId.id_kp_emailProtection, 30, "Alice" );
		ax3 ax = Page.open();
		File f = new File( "signed.bin" );
		Files.write( f.toPath(), new byte[] { 0, 1, (byte)0xff } );
		String sig = ax.crypto_sign( f.getPath() );
		assertEquals( "Alice", signer( sig, new byte[] { 0, 1, (byte)0xff } ) );
		try {
			signer( sig, new byte[] { 0, 1, (byte)0xfe } );
			fail( "verified over other bytes" );
		} catch( CMSException expected ) {
		}
		assertFalse( crypto.verify( new ByteArrayInputStream( new byte[] { 0, 1, (byte)0xfe } ), Base64Coder.decode( sig ) ) );
		File pipe = new File( "signed.pipe" ); // its bytes come later than the signing starts
		// Deleted first so that mkfifo can create the named pipe afresh.
		pipe.delete();
		new ProcessBuilder( "mkfifo", pipe.getPath() ).start().waitFor();
		new Thread( () -> {
			try( OutputStream out = new FileOutputStream( pipe ) ) {
				// The writer waits 300 ms, so crypto_sign has to block on the pipe until the bytes
				// come, and the signature must still cover all three.
				Thread.sleep( 300 );
				out.write( new byte[] { 0, 1, (byte)0xff } );
			} catch( Exception e ) {
			}
		} ).start();
		assertEquals( "Alice", signer( ax.crypto_sign( pipe.getPath() ), new byte[] { 0, 1, (byte)0xff } ) );
		// The non-ASCII text checks that the string is signed over its UTF-8 bytes.
		assertEquals( "Alice", signer( ax.crypto_signString( "Příliš" ), "Příliš".getBytes( "UTF-8" ) ) );
	}

	@Test
	public void noCertificateWhenExpiredOrNotForEmail() throws Exception {
		// An expired certificate without usage, then a valid one only for server authentication:
		// neither is offered for signing.
		keystore( "", null, -1, "Old" );
		AppletTest.expect( "No certificate found", () -> Page.open().crypto_signString( "x" ) );
		keystore( "", KeyPurposeId.id_kp_serverAuth, 30, "Server" );
		AppletTest.expect( "No certificate found", () -> Page.open().crypto_signString( "x" ) );
	}

	static Consumer<JOptionPane> type( String password ) {
		return pane -> {
			// setValue closes the dialog, so the input value is set first.
			pane.setInputValue( password );
			pane.setValue( JOptionPane.OK_OPTION );
		};
	}

	@Test( timeout = 60000 )
	public void asksForThePasswordTillItOpensTheKey() throws Exception {
		keystore( "secret", null, 30, "Bob" );
		// The first answer is a wrong password, so the applet must ask again before the key opens
		// with the second.
		user = User.answer( JOptionPane.class, type( "wrong" ), type( "secret" ) );
		assertEquals( "Bob", signer( Page.open().crypto_signString( "x" ), "x".getBytes() ) );
		// After both answers the User thread ends; if it were still alive, the second prompt never
		// came.
		user.join( 5000 );
		assertFalse( "both prompts answered", user.isAlive() );
		user = User.answer( JOptionPane.class, pane -> pane.setValue( JOptionPane.CANCEL_OPTION ) );
		AppletTest.expect( "No certificate found (2)", () -> Page.open().crypto_signString( "x" ) );
		// a keytool store where the key's certificate stands too under a key-less alias, found first
		keystore( "", null, 30, "me" );
		KeyStore p12 = KeyStore.getInstance( "PKCS12" );
		try( FileInputStream in = new FileInputStream( ".keystore" ) ) {
			p12.load( in, null );
		}
		KeyStore jks = KeyStore.getInstance( "JKS" );
		jks.load( null, null );
		// The key keeps its chain under "me" with key password "pw", and "ca" holds the same
		// certificate with no key.
		jks.setKeyEntry( "me", p12.getKey( "me", new char[0] ), "pw".toCharArray(), p12.getCertificateChain( "me" ) );
		jks.setCertificateEntry( "ca", p12.getCertificate( "me" ) );
		try( OutputStream out = new FileOutputStream( ".keystore" ) ) {
			jks.store( out, "pw".toCharArray() );
		}
		// No User answers remain here, and this store is expected to end with the same message as
		// the cancelled prompt.
		AppletTest.expect( "No certificate found (2)", () -> Page.open().crypto_signString( "x" ) );
	}

	static Consumer<ClientcertSelector> press( String button, int index, String[] chosen ) {
		return s -> {
			s.certlist.select( index );
			// Records the list item's text before its first comma, which the test compares with
			// the signer's name.
			chosen[0] = s.certlist.getItem( index ).split( "," )[0];
			// Fires an action event on whichever of the three buttons carries the given label, as
			// a click would.
			for( Button b : new Button[] { s.okButton, s.foreverButton, s.cancelButton } )
				if( b.getLabel().equals( button ) ) b.dispatchEvent( new ActionEvent( b, ActionEvent.ACTION_PERFORMED, button ) );
		};
	}

	@Test
	public void theSelectorChoosesAmongCertificates() throws Exception {
		keystore( "", null, 30, "First", "O=Second" ); // a name without CN is shown whole
		String[] chosen = new String[1];
		// The first selector signs with the second entry; the second selector is cancelled, so the
		// next signing fails.
		user = User.answer( ClientcertSelector.class, press( "Sign", 1, chosen ), press( "Cancel", 0, chosen ) );
		ax3 ax = Page.open();
		String sig = ax.crypto_signString( "x" );
		assertEquals( chosen[0], signer( sig, "x".getBytes() ) );
		AppletTest.expect( "No certificate found", () -> ax.crypto_signString( "x" ) );
	}

	@Test
	public void alwaysSignKeepsTheChoiceForLaterSignings() throws Exception {
		keystore( "", null, 30, "First", "Second" );
		String[] chosen = new String[1];
		// Always sign on the second entry; the Cancel answer is there only in case a selector
		// shows again.
		user = User.answer( ClientcertSelector.class, press( "Always sign", 1, chosen ), press( "Cancel", 0, new String[1] ) );
		ax3 ax = Page.open();
		String first = ax.crypto_signString( "x" );
		assertEquals( "Second", chosen[0] );
		assertEquals( "Second", signer( first, "x".getBytes() ) );
		assertEquals( "Second", signer( ax.crypto_signString( "y" ), "y".getBytes() ) );
		// The User thread still waits for its second window, so the later signing reused the
		// choice without asking.
		assertTrue( "no second selector", user.isAlive() );
	}
}
