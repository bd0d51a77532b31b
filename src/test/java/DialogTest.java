/*
 * Exercises the applet's file and folder dialogs as a person would. Before each applet call,
 * user() starts a User thread that waits for the JFileChooser to show and then approves or cancels
 * it, while the test thread stays blocked in the modal call until that answer. leave() interrupts
 * the thread after each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.basic.BasicFileChooserUI;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The file and folder dialogs, answered as a user would. */
public class DialogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One applet, opened when the class loads, serves every test here, so its window stays open
	 * across them.
	 */
	static ax3 ax = Page.open();

	Thread user;

	@After
	public void leave() {
		user.interrupt();
	}

	void user( Consumer<JFileChooser> action ) {
		// Started before the dialog call, because that call only returns once the dialog is
		// answered; User polls until the chooser shows.
		user = User.answer( JFileChooser.class, action );
	}

	/** types the file's name, if any, and presses the approve button */
	static Consumer<JFileChooser> choose( File f ) {
		// Runs on the event thread through User; with no file given, whatever name the chooser
		// already holds, such as a suggested one, is approved.
		return c -> {
			if( f != null ) c.setSelectedFile( f );
			( (BasicFileChooserUI)c.getUI() ).getApproveSelectionAction()
					.actionPerformed( new ActionEvent( c, ActionEvent.ACTION_PERFORMED, "approve" ) );
		};
	}

	@Test
	public void openDialogGivesTheChosenPathOrNothing() throws Exception {
		File f = tmp.newFile( "a.txt" );
		user( choose( f ) );
		assertEquals( f.getAbsolutePath(), ax.file_openDialog( tmp.getRoot().getPath(), "txt", "Open" ) );
		// Cancelling yields an empty string rather than null.
		user( JFileChooser::cancelSelection );
		assertEquals( "", ax.file_openDialog( tmp.getRoot().getPath(), "txt", "undefined" ) );
	}

	@Test
	public void saveDialogSuggestsTheNameAndItsType() throws Exception {
		String[] shown = new String[3];
		user( c -> {
			shown[0] = c.getCurrentDirectory().getAbsolutePath();
			shown[1] = c.getSelectedFile().getName();
			shown[2] = ( (FileNameExtensionFilter)c.getFileFilter() ).getExtensions()[0];
			choose( null ).accept( c );
		} );
		String folder = new File( tmp.getRoot(), "out" ).getPath();
		// The suggested path's own folder is dropped: the dialog opens in folder with report.pdf
		// selected and a pdf filter, so approving gives folder/report.pdf.
		assertEquals( folder + File.separator + "report.pdf", ax.file_saveDialog( folder, "/elsewhere/report.pdf", "", "Save" ) );
		assertArrayEquals( new String[] { folder, "report.pdf", "pdf" }, shown );
	}

	@Test
	public void copyWithDialogRefusesAnExistingFile() throws Exception {
		File src = tmp.newFile( "src.txt" );
		Files.write( src.toPath(), new byte[] { 1, 2 } );
		File target = new File( tmp.getRoot(), "copy.txt" );
		user( choose( null ) );
		assertEquals( target.getAbsolutePath(), ax.file_copyWithDialog( target.getPath(), src.getPath(), "txt", "Copy" ) );
		assertArrayEquals( new byte[] { 1, 2 }, Files.readAllBytes( target.toPath() ) );
		user( choose( null ) );
		AppletTest.expect( "File already exists.", () -> ax.file_copyWithDialog( target.getPath(), src.getPath(), "txt", "Copy" ) );
	}

	@Test
	public void folderDialogGivesTheChosenFolder() throws Exception {
		File dir = tmp.newFolder( "in", "period" );
		user( choose( dir ) );
		assertEquals( dir.getAbsolutePath(), ax.file_browseFolderDialog( dir.getParent(), "Folder" ) );
	}
}
