/*
 * An AWT dialog that lists X.509 certificates by subject common name, issuer and validity dates,
 * and returns the one the user picks. selectCert refills the list, selects the first entry and
 * shows the dialog. When the dialog is modal, setVisible blocks until actionPerformed records the
 * chosen index and hides the dialog, and that index then picks the certificate. useForever tells
 * the caller whether "Always sign" was pressed.
 */
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

class ClientcertSelector extends Dialog implements ActionListener {

    List certlist = null;
    Button okButton = null;
    Button foreverButton = null;
    Button cancelButton = null;
    /**
     * Only the "Always sign" button sets this, and nothing in the class clears it, so it stays
     * true for later selectCert calls.
     */
    boolean forever = false;
    /**
     * -1 means no choice; selectCert returns null for it.
     */
    int certNum = -1;
    private static final int MARGIN = 7;

    ClientcertSelector(Frame owner) {
        super(owner);
        // Constructors without a modal argument force modality so that selectCert waits for a
        // button press.
        this.setModal(true);
        createSelector(owner);
    }

    ClientcertSelector(Frame owner, boolean modal) {
        super(owner, modal);
        createSelector(owner);
    }

    ClientcertSelector(Frame owner, String title) {
        super(owner, title);
        this.setModal(true);
        createSelector(owner);
    }

    ClientcertSelector(Frame owner, String title,
            boolean modal) {
        super(owner, title, modal);
        createSelector(owner);
    }

    private void createSelector(Frame owner) {
        // Three rows, filled in order of the add calls: the label, the list, then the button
        // panel.
        setLayout(new GridLayout(3, 1));
        add(new Label("Select a cerificate"));

        certlist = new List(10);
        certlist.setMultipleMode(false);
        add(certlist);



        Panel buttonPane = new Panel();

        okButton = new Button("Sign");
        buttonPane.add(okButton);

        foreverButton = new Button("Always sign");
        buttonPane.add(foreverButton);

        cancelButton = new Button("Cancel");
        buttonPane.add(cancelButton);

        add(buttonPane);

        okButton.addActionListener(this);
        foreverButton.addActionListener(this);
        cancelButton.addActionListener(this);

    }

    public void actionPerformed(ActionEvent e) {

        // List.getSelectedIndex gives -1 when no row is selected, so pressing Sign on an empty
        // list yields null.
        if (e.getSource() == okButton) {
            certNum = certlist.getSelectedIndex();
        } else if (e.getSource() == foreverButton) {
            certNum = certlist.getSelectedIndex();
            forever = true;
        } else if (e.getSource() == cancelButton) {
            certNum = -1;
        }

        // Hiding the dialog is what lets the blocked setVisible(true) in selectCert return.
        setVisible(false);
    }

    public boolean useForever() {
        return forever;
    }

    public X509Certificate selectCert(X509Certificate[] certs) {

        String certchainsubject;
        String certchainissuer;
        String certsubject;
        String certissuer;
        String certvaliddate;
        String certexpiredate;
        String certitem;

        // reset
        certlist.removeAll();

        // refill
        int ii;


        for (ii = 0; ii < certs.length; ii++) {

            certchainsubject = certs[ii].getSubjectDN().getName();
            certchainissuer = certs[ii].getIssuerDN().getName();

            // common names of subject and issuer, the whole name where it has none
            certsubject = certchainsubject.contains("CN=") ? certchainsubject.split("CN=")[1].split(",")[0] : certchainsubject;
            // Only the text after the first "CN=" up to the next comma is kept, so "O=Example,
            // CN=Signer, C=CZ" becomes "Signer".
            certissuer = certchainissuer.contains("CN=") ? certchainissuer.split("CN=")[1].split(",")[0] : certchainissuer;

            // Přidání informace o platnosti certifikátu
            // certificat validity info
            SimpleDateFormat datumFormat = new SimpleDateFormat("dd.MM.yyyy");
            // Dates show the day, the month and a four-digit year, joined by dots.
            certvaliddate = datumFormat.format(certs[ii].getNotBefore());
            certexpiredate = datumFormat.format(certs[ii].getNotAfter());

            // prida
            // add
            certitem = certsubject + ", vystavitel: " + certissuer + ", platný od: " + certvaliddate + " do " + certexpiredate;
            // Rows are added in array order, so a list index maps straight back into certs.
            certlist.add(certitem);
        }

        // After the loop, ii equals certs.length, so the first row is pre-selected only when there
        // is at least one certificate.
        if (ii >= 1) {
            certlist.select(0);
        }
        this.pack();
        // The fixed 500 by 300 size replaces the size that pack computed.
        this.setSize(500, 300);
        this.setVisible(true);
        // The range check turns -1 from Cancel or from an empty selection into null.
        if (certNum >= 0 && certNum < certs.length) {
            return certs[certNum];
        } else {
            return null;
        }
    }

    public Insets getInsets() {

        // When the platform reports zero top and left insets, a margin of 7 pixels is used on
        // every side.
        if (super.getInsets().top == 0 && super.getInsets().left == 0) {
            return new Insets(MARGIN, MARGIN, MARGIN, MARGIN);
        } else {
            return super.getInsets();
        }
    }

    /**
     * Refresh screen location and values
     */
    public void refreshScreen() {
        this.pack();
        // The dialog sits a fifth of the free space from the parent's top-left corner. For
        // example, with a parent 1000 wide and a dialog 500 wide, it is 100 pixels right of the
        // parent. getLocationOnScreen needs the parent to be showing.
        this.setLocation((getParent().getSize().width - this.getSize().width) / 5 + (getParent().getLocationOnScreen().x),
                (getParent().getSize().height - this.getSize().height) / 5 + (getParent().getLocationOnScreen().y));
        this.invalidate();
    }
}
