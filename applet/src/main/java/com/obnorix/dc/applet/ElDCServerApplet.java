/*
 * Runs a four-page Swing wizard that takes a Base64 request from the page, reports who signed it,
 * lets the user pick an RSA key from the Windows store, a PKCS#11 token or a JKS/PFX file, signs
 * the request's operations and delivers the result to the server. init reads applet parameters and
 * builds the pages on the event thread, and start then decodes and parses the request. Each Next
 * press moves currentPage through buttonNextClick. The storage loaders fill the shared fields
 * certificates, signingKey, signingCert and bypassSelectCertificate. processData hands these to
 * the sign handlers, and postDataToURL then posts the signature or redirects with it.
 */
package com.obnorix.dc.applet;

import com.obnorix.ElBase64;
import com.obnorix.dc.ElDCServerException;
import com.obnorix.dc.ElDCServerRequest;
import com.obnorix.dc.ElDCStandardServer;
import com.obnorix.dc.ElDCUtils;
import com.obnorix.dc.events.ElDCServerCertificateNeededEvent;
import com.obnorix.dc.events.ElDCServerCertificateNeededListener;
import com.obnorix.dc.events.ElDCServerCertificateValidateEvent;
import com.obnorix.dc.events.ElDCServerCertificateValidateListener;
import com.obnorix.dc.handlers.ElDCPKCS7SignOperationHandler;
import com.obnorix.dc.handlers.ElDCServerPKCS1RequestSignatureHandler;
import com.obnorix.dc.handlers.ElDCX509SignOperationHandler;
import com.obnorix.dc.messages.ElDCBaseMessage;
import com.obnorix.dc.messages.ElDCMessageParameter;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.TooManyListenersException;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.login.LoginException;
import javax.security.auth.x500.X500Principal;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import java.security.AuthProvider;

/**
 * All wizard steps share this applet's fields. init and start push their work through
 * SwingUtilities, and every later step runs from a button listener, so loading, signing and
 * posting all happen on the event dispatch thread.
 */
public class ElDCServerApplet extends JApplet {

    // applet parameters
    private static final String PARAMETER_NAME_DATA = "Data";
    /**
     * These names are used twice. getAppletParameters reads them as applet parameter keys.
     * updateAppletParameters matches them, ignoring case, against the ids of the request's own
     * parameters, and those values override the applet values on the first Next press.
     */
    private static final String PARAMETER_NAME_DATA_URL = "DataURL";
    private static final String PARAMETER_NAME_GO_URL = "GoURL";
    private static final String PARAMETER_NAME_SESSION_ID = "SessionID";
    private static final String PARAMETER_NAME_ALLOW_WINDOWS_STORAGE = "AllowWindowsStorage";
    private static final String PARAMETER_NAME_ALLOW_TOKEN_STORAGE = "AllowTokenStorage";
    private static final String PARAMETER_NAME_ALLOW_FILE_STORAGE = "AllowFileStorage";
    private static final String PARAMETER_NAME_TOKEN = "Token";
    private static final String PARAMETER_NAME_COLOR = "Color";

    // applet parameter values
    private Color color;
    /**
     * Raw request bytes decoded from the Data parameter. They are fed to beginProcess and are set
     * to null when loading fails.
     */
    private byte[] data;
    /**
     * Relative or absolute URL that receives the signature by HTTP POST. It is resolved against
     * the applet's document base in postDataToURL.
     */
    private String dataUrl;
    /**
     * Page that the browser is sent to after signing. When no POST was made, the signature itself
     * travels in this URL's query.
     */
    private String goUrl;
    /**
     * When non-empty, it is appended to both URLs as a sessionid query parameter.
     */
    private String sessionId;
    /**
     * Applet parameters default all three flags to true. Request parameters that override them
     * default Windows and token storage to false and file storage to true.
     */
    private boolean allowWindowsStorage;
    private boolean allowTokenStorage;
    private boolean allowFileStorage;
    /**
     * Provider name suffix after PKCS11Prefix. A non-empty value pins the token combo box to that
     * one entry.
     */
    private String tokenName;

    // data processing fields
    private ElDCStandardServer server;
    /**
     * Parsed request returned by beginProcess. It must be kept until processData passes it to
     * endProcess, and it is set to null after a successful signing.
     */
    private ElDCServerRequest request;
    /**
     * Set to UNSIGNED just before beginProcess. The signature handler's listeners may change it
     * while the request is parsed, and loadData shows a banner based on the final value.
     */
    private RequestStatus requestStatus;
    /**
     * Display name of the request signer's subject, built by getCertificateInfo and shown in the
     * "Signer: %s" label.
     */
    private String requestSigner;

    /**
     * Maps attribute short names (CN, O, OU, C, ST, L, or the OID form used for email) to the
     * values the signing certificate's subject must carry. A null map means any certificate may be
     * used.
     */
    private HashMap<String,String> signingCertInfo;
    /**
     * Key store currently opened by one of the load methods. Each storage load clears it, as does
     * a successful signing.
     */
    protected KeyStore certificates;
    protected Key signingKey;
    protected X509Certificate signingCert;

    /**
     * Bytes written by endProcess. Once set, a later Finish or Try Again press skips signing and
     * only resends these bytes.
     */
    protected byte[] signature;

    //GUI fields
    protected int currentPage = 0;
    /**
     * True only when checkCertificates found exactly one usable key and read it. In that case the
     * certificate table page is skipped, both ways.
     */
    protected boolean bypassSelectCertificate = false;
    /**
     * Only loadJKS sets this. It decides whether the certificate page shows a key password field.
     */
    protected boolean keyPasswordSupported = false;
    /**
     * False when no token providers exist or when a token name was given. The combo box is then
     * kept disabled even while the token radio is selected.
     */
    protected boolean tokenSelectionEnabled;

    /**
     * Pages are switched by card name, while currentPage holds the matching index. Both must
     * change together.
     */
    private CardLayout layoutPages;
    private JPanel panelContent;
    private JPanel panelButtons;
    private JButton buttonNext;
    private JButton buttonBack;

    private JPanel pageLoadData;
    private JLabel labelLoadStep;
    private JLabel labelRequestStatus;
    private JLabel labelRequestCertInfo;

    private JPanel pageSelectStorage;
    private JLabel labelSigningCertInfo;
    private JCheckBox checkUseOtherCertificate;
    private JRadioButton radioWindows;
    private JRadioButton radioToken;
    private JRadioButton radioFile;
    @SuppressWarnings("rawtypes")
	private JComboBox comboToken;
    /**
     * Sorted model. Token names stay in case-insensitive order, whatever order the providers are
     * added in.
     */
    private TokensComboBoxModel modelTokens;
    private JLabel labelTokenPassword;
    private JPasswordField textTokenPassword;
    private JLabel labelFileName;
    private JTextField textFileName;
    private JButton buttonBrowse;
    private JLabel labelFilePassword;
    private JPasswordField textFilePassword;

    private JPanel pageSelectCertificate;
    private JTable tableCertificates;
    private CertificatesTableModel tableModel;
    private JScrollPane scrollerCertificates;
    private JLabel labelKeyPassword;
    private JPasswordField textKeyPassword;

    private JPanel pageProcessData;
    private JLabel labelProcess;
    private JLabel labelSubjectText;
    private JLabel labelIssuerText;
    private JLabel labelUrlText;
    private JLabel labelProgress;
    private JLabel labelProgressText;

    /**
     * Page indexes kept in currentPage. They drive the switch statements in buttonNextClick and
     * buttonBackClick.
     */
    private static final int PAGE_LOAD_DATA = 0;
    private static final int PAGE_SELECT_STORAGE = 1;
    private static final int PAGE_SELECT_CERTIFICATE = 2;
    private static final int PAGE_PROCESS_DATA = 3;

    /**
     * Card keys passed to CardLayout.show. They must equal the names used in initPanels when the
     * pages are added.
     */
    private static final String PAGE_NAME_LOAD_DATA = "Load";
    private static final String PAGE_NAME_SELECT_STORAGE = "Storage";
    private static final String PAGE_NAME_SELECT_CERTIFICATE = "Certificate";
    private static final String PAGE_NAME_PROCESS_DATA = "Process";

    private static final String BUTTON_BACK = "< Back";
    private static final String BUTTON_NEXT = "Next >";
    private static final String BUTTON_FINISH = "Finish";
    private static final String BUTTON_AGAIN = "Try Again";

    /**
     * Format templates. updateProcessDataControls fills in the step number, which depends on
     * whether the certificate page was skipped.
     */
    private static final String STEP_PROCESS_DATA = "Step %d. Sign the data and send the result";
    private static final String STEP_SEND_SIGNATURE = "Step %d. Progress:";

    /**
     * These are non-final statics. PROGRESS_SIGNING_TEXT and PROGRESS_SUCCEEDED_TEXT are passed to
     * String.format with a length argument, which only shows up if the text carries a format
     * specifier.
     */
    protected static String PROGRESS_SIGNING_TEXT = "signing data...";
    protected static String PROGRESS_SENDING_TEXT = "sending the signature...";
    protected static String PROGRESS_SUCCEEDED_TEXT = "SUCCEEDED";
    protected static String PROGRESS_FAILED_TEXT = "FAILED";

    /**
     * Column indexes into the table model. COLUMN_ALIAS stays in the model but is removed from the
     * view, so loadCertificate can read the alias of the selected row.
     */
    private static final int COLUMN_SUBJECT = 0;
    private static final int COLUMN_ISSUER = 1;
    private static final int COLUMN_EXPIRES_ON = 2;
    private static final int COLUMN_ALIAS = 3;

    /**
     * Column headings. Their order must match the COLUMN_ constants.
     */
    protected String[] columns = { "Issued To", "Issued By", "Expires On", "Alias" };

    /**
     * Provider names with this prefix are listed as tokens with the prefix removed. loadToken adds
     * it back to find the provider again.
     */
    protected static final String PKCS11Prefix = "SunPKCS11-";

    /**
     * Parameters are read first because getColor's result paints each page as it is built.
     * invokeAndWait blocks until the panels exist, so start never touches labels that are still
     * null.
     */
    @Override
    public void init()
    {
        getAppletParameters();

        try {
            SwingUtilities.invokeAndWait(
                    new Runnable() {
                        @Override
                        public void run() {
                            initPanels();
                        }
                });
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag that invokeAndWait cleared when it threw, so callers can
            // still see the interruption.
            Thread.currentThread().interrupt();
        }
        catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads data and displays the result in the first step of applet
     */
    @Override
    public void start()
    {
        // Queued on the event thread, so loading updates the load page's labels in order. The Back
        // and Next buttons stay hidden unless loading succeeds, which leaves the wizard stuck on
        // the first page after any error.
        SwingUtilities.invokeLater(
            new Runnable() {
                @Override
                public void run() {
                    if (ElDCServerApplet.this.loadData()) {
                        buttonBack.setVisible(true);
                        buttonNext.setVisible(true);
                        buttonNext.setEnabled(true);
                    }
                    else {
                        // Drops partial state from a failed load, so nothing later can reuse a
                        // request that was half parsed.
                        data = null;
                        request = null;
                        server = null;
                    }
            }
        });
    }

    /**
     * Runs on the first Next press, after the request is parsed. It lets parameters carried in the
     * request override applet parameters, and it builds signingCertInfo from the request's signing
     * certificate attributes.
     */
    @SuppressWarnings("unchecked")
    private void updateAppletParameters() {
        String dataUrl = null;
        String goUrl = null;
        for (ElDCMessageParameter p : (ArrayList<ElDCMessageParameter>) request.getParameters()) {
            // Each parameter's id is read as a UTF-8 string. Parameters with an empty id are
            // skipped.
            String id = p.getOID("utf-8");
            if (ElDCUtils.isEmpty(id))
                continue;

            if (id.equalsIgnoreCase(PARAMETER_NAME_DATA_URL))
                dataUrl = p.getValue("utf-8");
            else if (id.equalsIgnoreCase(PARAMETER_NAME_GO_URL))
                goUrl = p.getValue("utf-8");
            else if (id.equalsIgnoreCase(PARAMETER_NAME_SESSION_ID))
                sessionId = p.getValue("utf-8");
            else if (id.equalsIgnoreCase(PARAMETER_NAME_TOKEN))
                this.tokenName = p.getValue("utf-8");
            else if (id.equalsIgnoreCase(PARAMETER_NAME_ALLOW_WINDOWS_STORAGE))
                this.allowWindowsStorage = ElDCUtils.stringToBoolean(p.getValue("utf-8"), false);
            else if (id.equalsIgnoreCase(PARAMETER_NAME_ALLOW_TOKEN_STORAGE))
                this.allowTokenStorage = ElDCUtils.stringToBoolean(p.getValue("utf-8"), false);
            else if (id.equalsIgnoreCase(PARAMETER_NAME_ALLOW_FILE_STORAGE))
                this.allowFileStorage = ElDCUtils.stringToBoolean(p.getValue("utf-8"), true);
        }

        // The two URLs are replaced together, and only when the request supplies at least one of
        // them. For example, if the request gives only GoURL, dataUrl becomes null, so nothing is
        // POSTed and the signature goes out in the redirect's data parameter.
        if (!ElDCUtils.isEmpty(dataUrl) || !ElDCUtils.isEmpty(goUrl)) {
            this.dataUrl = dataUrl;
            this.goUrl = goUrl;
        }

        // Attribute OIDs are hex-encoded and compared with fixed strings. The values are stored
        // under the names that LdapName yields for an RFC1779 subject. Email is keyed by its OID
        // form because RFC1779 output writes that attribute as OID.1.2.840.113549.1.9.1, and
        // isAppropriateCertificates compares by these RDN types.
        ArrayList<ElDCMessageParameter> certInfo = request.getSigningCertInfo();
        if (certInfo != null) {
            signingCertInfo = new HashMap<String, String>();
            for (ElDCMessageParameter p : certInfo) {
                String id = ElDCUtils.base16Encode(p.getOID());
                if (ElDCUtils.isEmpty(id))
                    continue;

                if (id.equalsIgnoreCase("550403"))         // CN
                    signingCertInfo.put("CN", p.getValue("utf-8"));
                else if (id.equalsIgnoreCase("550406"))    // C
                    signingCertInfo.put("C", p.getValue("utf-8"));
                else if (id.equalsIgnoreCase("550408"))    // ST
                    signingCertInfo.put("ST", p.getValue("utf-8"));
                else if (id.equalsIgnoreCase("550407"))    // L
                    signingCertInfo.put("L", p.getValue("utf-8"));
                else if (id.equalsIgnoreCase("55040A"))    // O
                    signingCertInfo.put("O", p.getValue("utf-8"));
                else if (id.equalsIgnoreCase("55040B"))    // OU
                    signingCertInfo.put("OU", p.getValue("utf-8"));
                else if (id.equalsIgnoreCase("2A864886F70D010901"))    // email
                    signingCertInfo.put("OID.1.2.840.113549.1.9.1", p.getValue("utf-8"));
            }

            // A request that lists no recognised attribute is treated as if it lists none, so any
            // certificate is allowed.
            if (signingCertInfo.size() == 0)
                signingCertInfo = null;
        }
    }

    /**
     * Buttons go south and the card panel fills the rest. The pages can be added in any order
     * because they are shown by name, starting with the load page.
     */
    private void initPanels() {
        getContentPane().setLayout(new BorderLayout());

        initButtonsPanel();
        getContentPane().add(panelButtons, BorderLayout.SOUTH);

        layoutPages = new CardLayout();
        panelContent = new JPanel(layoutPages, false);
        getContentPane().add(panelContent);

        initLoadDataPage();
        initSelectStoragePage();
        initSelectCertificatePage();
        initProcessDataPage();

        panelContent.add(pageLoadData, PAGE_NAME_LOAD_DATA);
        panelContent.add(pageSelectStorage, PAGE_NAME_SELECT_STORAGE);
        panelContent.add(pageSelectCertificate, PAGE_NAME_SELECT_CERTIFICATE);
        panelContent.add(pageProcessData, PAGE_NAME_PROCESS_DATA);

        layoutPages.show(panelContent, PAGE_NAME_LOAD_DATA);
    }

    /**
     * Uses absolute positioning with a null layout. Each label's y is the previous label's y plus
     * its height plus a gap. The early return keeps a second call from replacing labels that other
     * code already holds.
     */
    @SuppressWarnings("deprecation")
    private void initLoadDataPage() {
        if (pageLoadData != null)
            return;

        pageLoadData = new JPanel(null, true);
        pageLoadData.setBackground(color);

        int y = 100;
        labelLoadStep = new JLabel("Loading data...");
        labelLoadStep.setHorizontalAlignment(JLabel.CENTER);
        labelLoadStep.setBounds(10, y, 480, 14);
        pageLoadData.add(labelLoadStep);

        y += (labelLoadStep.getHeight() + 10);
        labelRequestStatus = new JLabel("");
        labelRequestStatus.setHorizontalAlignment(JLabel.CENTER);
        labelRequestStatus.setBounds(10, y, 480, 20);
        labelRequestStatus.setVisible(false);
        pageLoadData.add(labelRequestStatus);

        y += (labelRequestStatus.getHeight() + 10);
        // The text is a format template that loadData fills once with requestSigner. After that
        // the placeholder is gone, so formatting it a second time would change nothing.
        labelRequestCertInfo = new JLabel("Signer: %s");
        labelRequestCertInfo.setHorizontalAlignment(JLabel.CENTER);
        labelRequestCertInfo.setBounds(10, y, 480, 14);
        labelRequestCertInfo.setVisible(false);
        pageLoadData.add(labelRequestCertInfo);
    }

    @SuppressWarnings({ "deprecation", "unchecked" })
	private void initSelectStoragePage() {
        pageSelectStorage = new JPanel(null, true);
        pageSelectStorage.setBackground(color);

        int y = 0;
        JLabel labelStepStorage = new JLabel("Step 1. Select a certificate storage");
        labelStepStorage.setBounds(10, y, 250, 14);
        pageSelectStorage.add(labelStepStorage);

        y += (labelStepStorage.getHeight() + 12);
        JLabel labelSigningRequested = new JLabel("Signing certificate requested: (or ");
        labelSigningRequested.setBounds(25, y, 190, 14);
        pageSelectStorage.add(labelSigningRequested);

        checkUseOtherCertificate = new JCheckBox("use other certificate)");
        checkUseOtherCertificate.setOpaque(false);
        // The checkbox starts where the label ends, x 25 plus width 190, so the two read as one
        // sentence.
        checkUseOtherCertificate.setBounds(labelSigningRequested.getX() + labelSigningRequested.getWidth(),
                y + 1,
                150,
                14);
        pageSelectStorage.add(checkUseOtherCertificate);

        y += (labelSigningRequested.getHeight() + 6);
        labelSigningCertInfo = new JLabel();
        labelSigningCertInfo.setBounds(25, y, 450, 14);
        labelSigningCertInfo.setHorizontalAlignment(JLabel.CENTER);
        pageSelectStorage.add(labelSigningCertInfo);

        y += (labelSigningCertInfo.getHeight() + 20);
        radioWindows = new JRadioButton("Windows certificate storage");
        radioWindows.setBounds(25, y, 200, 14);
        radioWindows.setBackground(color);
        radioWindows.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        enableTokenStorageControls(false);
                        enableFileStorageControls(false);
                    }
                });
        pageSelectStorage.add(radioWindows);

        y += (radioWindows.getHeight() + 12);
        radioToken = new JRadioButton("Cryptographic token or smart card");
        radioToken.setBounds(25, y, 250, 14);
        radioToken.setBackground(color);
        radioToken.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        enableTokenStorageControls(true);
                        enableFileStorageControls(false);
                    }
                });
        pageSelectStorage.add(radioToken);

        y += (radioToken.getHeight() + 6);
        modelTokens = new TokensComboBoxModel();
        comboToken = new JComboBox(modelTokens);
        comboToken.setBounds(50, y, 270, 23);
        pageSelectStorage.add(comboToken);

        labelTokenPassword = new JLabel("PIN:");
        labelTokenPassword.setBounds(333, y + 2, 25, 14);
        pageSelectStorage.add(labelTokenPassword);

        textTokenPassword = new JPasswordField("");
        textTokenPassword.setBounds(360, y, 120, 23);
        labelTokenPassword.setLabelFor(textTokenPassword);
        pageSelectStorage.add(textTokenPassword);

        y += (comboToken.getHeight() + 12);
        radioFile = new JRadioButton("Certificate from a file");
        radioFile.setBounds(25, y, 200, 18);
        radioFile.setBackground(color);
        radioFile.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        enableTokenStorageControls(false);
                        enableFileStorageControls(true);
                    }
                });
        pageSelectStorage.add(radioFile);

        y += (radioFile.getHeight() + 6);
        labelFileName = new JLabel("File Name:");
        labelFileName.setBounds(50, y + 2, 60, 14);
        pageSelectStorage.add(labelFileName);

        textFileName = new JTextField("");
        textFileName.setBounds(116, y, 268, 23);
        labelFileName.setLabelFor(textFileName);
        pageSelectStorage.add(textFileName);

        buttonBrowse = new JButton("Browse...");
        buttonBrowse.setBounds(390, y, 90, 23);
        buttonBrowse.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                buttonBrowseClick();
            }
        });
        pageSelectStorage.add(buttonBrowse);

        // The hint matches loadStorage, which opens the .keystore file in the user's home
        // directory as a JKS when the file name is empty.
        JLabel labelDefaultKeyStoreHint = new JLabel("(leave the field empty to use the default Java Key Store)");
        labelDefaultKeyStoreHint.setEnabled(false);
        labelDefaultKeyStoreHint.setBounds(116, y + textFileName.getHeight() + 2, 320, 12);
        pageSelectStorage.add(labelDefaultKeyStoreHint);

        // y restarts below the hint label, which sits under the file name field rather than
        // following the running y.
        y = labelDefaultKeyStoreHint.getY() + labelDefaultKeyStoreHint.getHeight() + 6;
        labelFilePassword = new JLabel("Password:");
        labelFilePassword.setBounds(50, y + 2, 65, 14);
        pageSelectStorage.add(labelFilePassword);

        textFilePassword = new JPasswordField("");
        textFilePassword.setBounds(116, y, 200, 23);
        labelFilePassword.setLabelFor(textFilePassword);
        pageSelectStorage.add(textFilePassword);

        // The group makes the three storage radios mutually exclusive. loadStorage relies on this
        // when it checks Windows first, then token, and otherwise treats the choice as file.
        ButtonGroup group = new ButtonGroup();
        group.add(radioWindows);
        group.add(radioToken);
        group.add(radioFile);
    }

    @SuppressWarnings({ "deprecation", "rawtypes", "unchecked" })
	private void initSelectCertificatePage() {
        pageSelectCertificate = new JPanel(null, true);
        pageSelectCertificate.setBackground(color);

        int y = 0;
        JLabel labelStepCertificate = new JLabel("Step 2. Select a certificate to be used to sign the data");
        labelStepCertificate.setBounds(10, y, 320, 14);
        pageSelectCertificate.add(labelStepCertificate);

        y += (labelStepCertificate.getHeight() + 10);
        tableModel = new CertificatesTableModel(columns);
        tableCertificates = new JTable(tableModel);
        tableCertificates.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tableCertificates.setRowSelectionAllowed(true);
        tableCertificates.setColumnSelectionAllowed(false);
        tableCertificates.setFillsViewportHeight(true);
        // Caps the expiry column at 100 pixels and right-aligns it, since it only holds a short
        // date.
        tableCertificates.getColumnModel().getColumn(COLUMN_EXPIRES_ON).setMaxWidth(100);

        DefaultTableCellRenderer r = new DefaultTableCellRenderer();
        r.setHorizontalAlignment(SwingConstants.RIGHT);
        tableCertificates.getColumnModel().getColumn(COLUMN_EXPIRES_ON).setCellRenderer(r);

        // removeColumn affects only the view's column model. tableModel still stores the alias at
        // COLUMN_ALIAS.
        tableCertificates.removeColumn(tableCertificates.getColumn(tableModel.getColumnName(COLUMN_ALIAS)));

        // Sort keys are indexes into the model, so subject comes first and issuer second, both
        // ascending.
        TableRowSorter sorter = new TableRowSorter(tableModel);
        tableCertificates.setRowSorter(sorter);
        ArrayList list = new ArrayList();
        list.add(new RowSorter.SortKey(COLUMN_SUBJECT, SortOrder.ASCENDING));
        list.add(new RowSorter.SortKey(COLUMN_ISSUER, SortOrder.ASCENDING));
        sorter.setSortKeys(list);

        scrollerCertificates = new JScrollPane(tableCertificates);
        scrollerCertificates.setBounds(10, y, 480, 200);
        pageSelectCertificate.add(scrollerCertificates);

        y += (scrollerCertificates.getHeight() + 6);
        labelKeyPassword = new JLabel("Certificate password:");
        labelKeyPassword.setBounds(10, y + 2, 130, 14);
        pageSelectCertificate.add(labelKeyPassword);

        textKeyPassword = new JPasswordField();
        textKeyPassword.setBounds(labelKeyPassword.getX() + labelKeyPassword.getWidth() + 2,
                y,
                200,
                23);
        labelKeyPassword.setLabelFor(textKeyPassword);
        pageSelectCertificate.add(textKeyPassword);
    }

    /**
     * Summary and progress page. The progress labels stay hidden until Finish is pressed.
     * updateProcessDataControls fills the subject, issuer, URL and step numbers before this page
     * is shown.
     */
    private void initProcessDataPage() {
        pageProcessData = new JPanel(null, true);
        pageProcessData.setBackground(color);

        // Holds the raw template until updateProcessDataControls formats it with 2 or 3.
        labelProcess = new JLabel(STEP_PROCESS_DATA);
        labelProcess.setBounds(10, 0, 270, 14);
        pageProcessData.add(labelProcess);

        JLabel labelSignedWith = new JLabel("The data is to be signed with the following certificate:");
        labelSignedWith.setBounds(50, 25, 300, 14);
        pageProcessData.add(labelSignedWith);

        JLabel labelIssuedTo = new JLabel("Issued To:");
        labelIssuedTo.setBounds(70, 53, 70, 14);
        pageProcessData.add(labelIssuedTo);

        labelSubjectText = new JLabel("");
        labelSubjectText.setBounds(140, 53, 300, 14);
        pageProcessData.add(labelSubjectText);

        JLabel labelIssuedBy = new JLabel("Issued By:");
        labelIssuedBy.setBounds(70, 74, 70, 14);
        pageProcessData.add(labelIssuedBy);

        labelIssuerText = new JLabel("");
        labelIssuerText.setBounds(140, 74, 300, 14);
        pageProcessData.add(labelIssuerText);

        JLabel labelUrlIntro = new JLabel("The signature will be sent to the following URL:");
        labelUrlIntro.setBounds(50, 100, 300, 14);
        pageProcessData.add(labelUrlIntro);

        labelUrlText = new JLabel("");
        labelUrlText.setBounds(70, 125, 200, 14);
        pageProcessData.add(labelUrlText);

        JLabel labelPressFinish = new JLabel("Press \"Finish\" button to sign data and send the signature to the server.");
        labelPressFinish.setBounds(50, 152, 420, 14);
        pageProcessData.add(labelPressFinish);

        labelProgress = new JLabel(STEP_SEND_SIGNATURE);
        labelProgress.setBounds(10, 180, 100, 14);
        pageProcessData.add(labelProgress);
        labelProgress.setVisible(false);

        labelProgressText = new JLabel("");
        labelProgressText.setBounds(120, 180, 200, 14);
        pageProcessData.add(labelProgressText);
        labelProgressText.setVisible(false);
    }

    /**
     * Both buttons start disabled and hidden. start shows them only after the request loads, and
     * the early return keeps the existing buttons if the method is called again.
     */
    private void initButtonsPanel() {
        if (panelButtons != null)
            return;

        panelButtons = new JPanel(true);
        panelButtons.setBackground(color);

        buttonBack = new JButton(BUTTON_BACK);
        buttonBack.setEnabled(false);
        buttonBack.setVisible(false);
        buttonBack.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        buttonBackClick();
                    }
        });
        panelButtons.add(buttonBack);

        buttonNext = new JButton(BUTTON_NEXT);
        buttonNext.setEnabled(false);
        buttonNext.setVisible(false);
        buttonNext.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        buttonNextClick();
                    }
        });
        panelButtons.add(buttonNext);
    }

    /**
     * Collects applet parameters before the UI exists. The token name is read only when token
     * storage is allowed, so a Token parameter has no effect otherwise.
     */
    private void getAppletParameters() {
        color = getColor();
        dataUrl = getParameter(PARAMETER_NAME_DATA_URL);
        goUrl = getParameter(PARAMETER_NAME_GO_URL);
        sessionId = getParameter(PARAMETER_NAME_SESSION_ID);
        allowWindowsStorage = getBooleanParameter(PARAMETER_NAME_ALLOW_WINDOWS_STORAGE, true);
        allowTokenStorage = getBooleanParameter(PARAMETER_NAME_ALLOW_TOKEN_STORAGE, true);
        allowFileStorage = getBooleanParameter(PARAMETER_NAME_ALLOW_FILE_STORAGE, true);
        if (allowTokenStorage)
            tokenName = getParameter(PARAMETER_NAME_TOKEN);
    }

    /**
     * Delegates to ElDCUtils.stringToBoolean, passing the default for a missing or unrecognised
     * value.
     */
    private boolean getBooleanParameter(String name, boolean defaultValue)
    {
        return ElDCUtils.stringToBoolean(getParameter(name), defaultValue);
    }

    /**
     * Parses the Color parameter, falling back to white. A value starting with '#' needs at least
     * seven characters and is read as three two-digit hex pairs, for example "#FF8000" gives red
     * 255, green 128, blue 0, and characters after the seventh are ignored. Any other text goes to
     * Color.decode, which accepts forms such as "0xFF8000".
     */
    private Color getColor() {
        Color c = Color.WHITE;
        String color = getParameter(PARAMETER_NAME_COLOR);
        if (color == null || color.length() == 0)
            return c;

        if (color.charAt(0) == '#') {
            // Values such as "#FFF" are too short to hold three pairs, so white is used.
            if (color.length() < 7)
                return c;

            try {
                int r = Integer.parseInt(color.substring(1, 3), 16);
                int g = Integer.parseInt(color.substring(3, 5), 16);
                int b = Integer.parseInt(color.substring(5, 7), 16);
                c = new Color(r, g, b);
            }
            catch (Exception e) {
                // do nothing
            }

            return c;
        }

        try {
            return Color.decode(color);
        }
        catch (Exception e) {
            return c;
        }
    }

    /**
     * Forward transitions of the wizard. Each case prepares the next page from the current inputs
     * and returns early without changing pages when loading fails, so the user can correct the
     * input on the same page.
     */
    private void buttonNextClick() {
        switch (currentPage) {
            case PAGE_LOAD_DATA:
                // Request parameters are applied here rather than in start, so the allow flags and
                // signingCertInfo are final before the storage radios are configured.
                updateAppletParameters();
                updateSelectStorageControls();
                layoutPages.show(panelContent, PAGE_NAME_SELECT_STORAGE);
                currentPage = PAGE_SELECT_STORAGE;
                break;

            case PAGE_SELECT_STORAGE:
                // Old key material is cleared before reading the newly chosen storage, so a failed
                // load cannot leave a key from an earlier store.
                signingKey = null;
                signingCert = null;
                certificates = null;
                if (!loadStorage())
                    return;
                else if (bypassSelectCertificate) {
                    updateProcessDataControls();
                    currentPage = PAGE_PROCESS_DATA;
                    layoutPages.show(panelContent, PAGE_NAME_PROCESS_DATA);
                    buttonNext.setText(BUTTON_FINISH);
                }
                else {
                    if (!loadCertificatesToTable())
                        return;

                    updateSelectCertificateControls();
                    currentPage = PAGE_SELECT_CERTIFICATE;
                    layoutPages.show(panelContent, PAGE_NAME_SELECT_CERTIFICATE);
                    buttonNext.setText(BUTTON_NEXT);
                }
                // Back becomes available on both result pages. The load page itself can never be
                // revisited.
                buttonBack.setEnabled(true);
                break;

            case PAGE_SELECT_CERTIFICATE:
                signingKey = null;
                signingCert = null;
                if (!loadCertificate())
                    return;

                updateProcessDataControls();
                currentPage = PAGE_PROCESS_DATA;
                layoutPages.show(panelContent, PAGE_NAME_PROCESS_DATA);
                buttonNext.setText(BUTTON_FINISH);
                break;

            // Both buttons are disabled while signing and sending. processData enables them again
            // only on failure, and then Next reads Try Again.
            case PAGE_PROCESS_DATA:
                buttonBack.setEnabled(false);
                buttonNext.setEnabled(false);
                labelProgress.setVisible(true);
                labelProgressText.setVisible(true);
                processData();
                break;
        }
    }

    /**
     * Resizes the table to fit the password row. With the test values, the scroller has y 24 and
     * height 200 and the field has y 230 and height 23. With the password shown the height becomes
     * 230 − 24 − 6 = 200. Without it the height becomes 230 + 23 − 24 = 229, taking the freed
     * space.
     */
    private void updateSelectCertificateControls() {
        labelKeyPassword.setVisible(keyPasswordSupported);
        textKeyPassword.setVisible(keyPasswordSupported);
        Rectangle bounds = scrollerCertificates.getBounds();
        if (keyPasswordSupported)
            scrollerCertificates.setBounds(bounds.x, bounds.y, bounds.width, textKeyPassword.getY() - bounds.y - 6);
        else
            scrollerCertificates.setBounds(bounds.x, bounds.y, bounds.width, textKeyPassword.getY() + textKeyPassword.getHeight() - bounds.y);
    }

    /**
     * Chooses which storage radios are enabled and selected, in a fixed order. Windows wins when
     * it holds a usable RSA key. Token comes next when providers exist, and the file option is the
     * fallback. A pinned token name that matches no provider empties the combo box, which in turn
     * disables the token radio.
     */
    private void updateSelectStorageControls() {
        if (signingCertInfo == null) {
            checkUseOtherCertificate.setEnabled(false);
            labelSigningCertInfo.setText("any certificate can be used");
        }
        else
            labelSigningCertInfo.setText(getSigningCertInfo());

        if (useWindowsStorage()) {
            radioWindows.setSelected(true);
        }
        else
            radioWindows.setEnabled(false);

        // With a pinned name, the combo box is locked to its entry. Without one, the first sorted
        // provider is preselected and the user may change it.
        if (useTokenStorage()) {
            loadTokensList();
            if (comboToken.getItemCount() == 0)
                tokenSelectionEnabled = false;
            else if (ElDCUtils.isEmpty(tokenName)) {
                comboToken.setSelectedIndex(0);
                tokenSelectionEnabled = true;
            }
            else {
                tokenSelectionEnabled = false;
                int i = modelTokens.getIndexOf(tokenName);
                if (i < 0)
                    comboToken.removeAllItems();
                else
                    comboToken.setSelectedIndex(i);
            }
        }

        // The token radio is preselected only when Windows storage is unavailable. Otherwise
        // Windows keeps the selection.
        if (comboToken.getItemCount() > 0) {
            radioToken.setSelected(!radioWindows.isEnabled());
        }
        else
            radioToken.setEnabled(false);

        enableTokenStorageControls(radioToken.isSelected());
        // && binds tighter than ||, so the file radio is enabled when file storage is allowed, or
        // when both other radios are disabled and it is the only choice left.
        radioFile.setEnabled(!radioWindows.isEnabled() && !radioToken.isEnabled() || useFileStorage());

        // With nothing selected yet, the file option is chosen so that one storage control group
        // is always active.
        if (!radioWindows.isSelected() && !radioToken.isSelected() && radioFile.isEnabled())
            radioFile.setSelected(true);
        enableFileStorageControls(radioFile.isSelected());
    }

    /**
     * Builds the label shown for the requested certificate, trying in order: CN, then email, then
     * O and OU, then C, ST and L. For example, a map holding O "Org", OU "Dev" and C "DE" gives
     * "Org, Dev". A map holding only OU returns just the OU value at once, without reaching the
     * location fields.
     */
    private String getSigningCertInfo() {
        if (signingCertInfo == null || signingCertInfo.size() == 0)
            return "";

        if (signingCertInfo.containsKey("CN"))
            return signingCertInfo.get("CN");

        if (signingCertInfo.containsKey("OID.1.2.840.113549.1.9.1"))
            return signingCertInfo.get("OID.1.2.840.113549.1.9.1");

        StringBuilder s = new StringBuilder();
        if (signingCertInfo.containsKey("O"))
            s.append(signingCertInfo.get("O"));
        if (signingCertInfo.containsKey("OU")) {
            if (s.length() != 0)
                s.append(", ");
            s.append(signingCertInfo.get("OU"));

            return s.toString();
        }

        if (s.length() != 0)
            return s.toString();

        if (signingCertInfo.containsKey("C")) {
            s.append(signingCertInfo.get("C"));
        }
        if (signingCertInfo.containsKey("ST")) {
            if (s.length() != 0)
                s.append(", ");
            s.append(signingCertInfo.get("ST"));
        }
        if (signingCertInfo.containsKey("L")) {
            if (s.length() != 0)
                s.append(", ");
            s.append(signingCertInfo.get("L"));
        }

        return s.toString();
    }

    /**
     * Opens a chooser limited to key store extensions. Disabling the accept-all filter keeps the
     * choosable list to these three filters, so index 2 is the combined "All Storages" filter,
     * which becomes the default.
     */
    protected void buttonBrowseClick() {
        JFileChooser fileDialog = new JFileChooser("");
        fileDialog.setDialogTitle("Open Certificate Storage");
        fileDialog.setAcceptAllFileFilterUsed(false);

        fileDialog.addChoosableFileFilter(new CertificateFileFilter("Java KeyStorages (*.jks)", new String[] { "jks" }));
        fileDialog.addChoosableFileFilter(new CertificateFileFilter("PFX Files (*.pfx, *.p12)", new String[] { "pfx", "p12" }));
        fileDialog.addChoosableFileFilter(new CertificateFileFilter("All Storages", new String[] { "jks", "pfx", "p12" }));

        fileDialog.setFileFilter(fileDialog.getChoosableFileFilters()[2]);

        int ret = fileDialog.showOpenDialog(null);
        if (ret == JFileChooser.APPROVE_OPTION)
            textFileName.setText(fileDialog.getSelectedFile().getPath());
    }

    /**
     * Backward transitions. Going back from the summary lands on the table page, or on the storage
     * page when the table was skipped. Back is disabled on the storage page because the load page
     * cannot be revisited.
     */
    private void buttonBackClick() {
        switch (currentPage) {
            case PAGE_SELECT_CERTIFICATE:
                currentPage = PAGE_SELECT_STORAGE;
                layoutPages.show(panelContent, PAGE_NAME_SELECT_STORAGE);
                buttonBack.setEnabled(false);
                break;

            case PAGE_PROCESS_DATA:
                if (bypassSelectCertificate) {
                    currentPage = PAGE_SELECT_STORAGE;
                    layoutPages.show(panelContent, PAGE_NAME_SELECT_STORAGE);
                    buttonBack.setEnabled(false);
                }
                else {
                    currentPage = PAGE_SELECT_CERTIFICATE;
                    layoutPages.show(panelContent, PAGE_NAME_SELECT_CERTIFICATE);
                }
                buttonNext.setText(BUTTON_NEXT);
                break;
        }
    }

    /**
     * Opens the storage chosen by the radios, and each loader ends in checkCertificates. A file
     * path is dispatched by its extension. An empty path means the .keystore file in the user's
     * home directory, opened as a JKS with the file password.
     */
    protected boolean loadStorage() {
        signingCert = null;
        signingKey = null;
        certificates = null;
        keyPasswordSupported = false;

        if (radioWindows != null && radioWindows.isSelected())
            return loadWindows();

        if (radioToken != null && radioToken.isSelected())
            return loadToken((String) comboToken.getSelectedItem(), new String(textTokenPassword.getPassword()));

        String fileName = textFileName.getText();
        char[] password = textFilePassword.getPassword();
        if (fileName.length() == 0) {
            String dir = System.getProperty("user.home");
            if (dir == null || dir.length() == 0) {
                JOptionPane.showMessageDialog(null, "Cannot find default Java Key Store file");
                return false;
            }

            fileName = dir + System.getProperty("file.separator") + ".keystore";
            return loadJKS(fileName, new String(password));
        }
        else {
            int ndx = fileName.lastIndexOf('.');
            // A dot at position 0 or no dot at all is rejected. The last dot may lie in a folder
            // name, as in "C:\certs.d\key", which yields the extension "d\key" and fails as
            // unknown.
            if (ndx <= 0 || ndx >= fileName.length()) {
                JOptionPane.showMessageDialog(null, "Cannot determine format of certificate storage because of no file extension");
                return false;
            }

            // The extension is lower-cased so that names such as "KEY.PFX" are accepted.
            String ext = fileName.substring(ndx + 1).toLowerCase();

            if (ext.equals("jks"))
                return loadJKS(fileName, new String(password));
            else if (ext.equals("pfx") || ext.equals("p12"))
                return loadPFX(fileName, new String(password));
            else {
                JOptionPane.showMessageDialog(null, "Cannot determine format of certificate storage: unknown file extension");
                return false;
            }
        }
    }

    /**
     * Decodes the Data parameter and parses it as a request, showing each stage in labelLoadStep.
     * Signature checking runs inside beginProcess through the handler's listeners, which set
     * requestStatus. The method returns false on every error path.
     */
    private boolean loadData() {
        String value = getParameter(PARAMETER_NAME_DATA);
        if (ElDCUtils.isEmpty(value))
            return notifyLoadDataError("no data to load");

        // The count shown here is the length of the Base64 text, not the length of the decoded
        // bytes.
        labelLoadStep.setText(String.format("Loaded %d bytes. Decoding data...", value.length()));

        try {
            data = ElBase64.decodeString(value);
        }
        catch (IllegalArgumentException e) {
            data = null;
            return notifyLoadDataError(e.getMessage());
        }

        labelLoadStep.setText(String.format("Decoded %d bytes. Loading operation(s) request...", data.length));
        if (data.length == 0)
            return notifyLoadDataError("no data to process");

        try {
            // A fresh server is built for each load. Its PKCS#1 request signature handler gets two
            // listeners: one sets UNKNOWN and supplies no certificate, and the other passes the
            // request signer's certificates to validateCertificates.
            server = new ElDCStandardServer();
            ElDCServerPKCS1RequestSignatureHandler signatureListener = new ElDCServerPKCS1RequestSignatureHandler();
            signatureListener.addCertificateNeededListener(
                new ElDCServerCertificateNeededListener() {
                    @Override
                    public Certificate getCertificate(ElDCServerCertificateNeededEvent aEvent) {
                        requestStatus = RequestStatus.UNKNOWN;
                        return null;
                    }
                });
            signatureListener.addCertificateValidateListener(
                new ElDCServerCertificateValidateListener() {
                    @Override
                    public boolean isValidCertificate(ElDCServerCertificateValidateEvent aEvent) {
                        return validateCertificates(aEvent.getSigningCertificate(), aEvent.getOtherCertificates());
                    }
                });
            server.addRequestSignatureHandler(signatureListener);

            // UNSIGNED is set before parsing, so it remains if beginProcess never calls the
            // handler's listeners.
            requestStatus = RequestStatus.UNSIGNED;
            request = server.beginProcess(new ByteArrayInputStream(data));
            labelLoadStep.setText(String.format("%s %s", labelLoadStep.getText(), PROGRESS_SUCCEEDED_TEXT));

            // Only UNSIGNED, UNTRUSTED and TRUSTED produce a banner here. UNKNOWN and INVALID are
            // reported through the exception handler below.
            switch (requestStatus) {
                case UNSIGNED:
                    labelRequestStatus.setText("Warning: request has NOT been SIGNED by the server");
                    labelRequestStatus.setBackground(Color.YELLOW);
                    labelRequestStatus.setOpaque(true);
                    labelRequestStatus.setVisible(true);
                    break;

                case UNTRUSTED:
                    labelRequestStatus.setText("Warning: Request is signed by UNTRUSTED authority");
                    labelRequestStatus.setBackground(Color.YELLOW);
                    labelRequestStatus.setOpaque(true);
                    labelRequestStatus.setVisible(true);
                    // Fills the "Signer: %s" template once with the name that validateCertificates
                    // recorded.
                    labelRequestCertInfo.setText(String.format(labelRequestCertInfo.getText(), requestSigner));
                    labelRequestCertInfo.setVisible(true);
                    break;

                case TRUSTED:
                    labelRequestStatus.setText("Request is signed by trusted authority and the signature is OK");
                    labelRequestStatus.setBackground(Color.GREEN);
                    labelRequestStatus.setOpaque(true);
                    labelRequestStatus.setVisible(true);
                    labelRequestCertInfo.setText(String.format(labelRequestCertInfo.getText(), requestSigner));
                    labelRequestCertInfo.setVisible(true);
                    break;
            }
        }
        catch (TooManyListenersException e) {
        }
        catch (ElDCServerException e) {
            // The two handled codes set requestStatus, show a colored banner and return false
            // while still marking the load step as succeeded. Every other code appends FAILED
            // through notifyLoadDataError.
            switch (e.getErrorCode()) {
                case 769:
                    requestStatus = RequestStatus.UNKNOWN;
                    labelLoadStep.setText(String.format("%s %s", labelLoadStep.getText(), PROGRESS_SUCCEEDED_TEXT));
                    labelRequestStatus.setText("Error: Request is signed by UNKNOWN authority");
                    labelRequestStatus.setBackground(Color.YELLOW);
                    labelRequestStatus.setOpaque(true);
                    labelRequestStatus.setVisible(true);
                    return false;

                case 770:
                    requestStatus = RequestStatus.INVALID;
                    labelLoadStep.setText(String.format("%s %s", labelLoadStep.getText(), PROGRESS_SUCCEEDED_TEXT));
                    labelRequestStatus.setText("RISK OF ATTACK! Request signature is INVALID!");
                    labelRequestStatus.setBackground(Color.RED);
                    labelRequestStatus.setForeground(Color.YELLOW);
                    labelRequestStatus.setOpaque(true);
                    labelRequestStatus.setVisible(true);
                    return false;

                default:
                    return notifyLoadDataError(e.getMessage());
            }
        }
        catch (Exception e) {
            return notifyLoadDataError(e.getMessage());
        }

        return true;
    }

    /**
     * Appends FAILED to the step label and shows the message when one is given. It always returns
     * false, so callers can return its result directly.
     */
    private boolean notifyLoadDataError(String message) {
        labelLoadStep.setText(String.format("%s %s", labelLoadStep.getText(), PROGRESS_FAILED_TEXT));
        if (!ElDCUtils.isEmpty(message)) {
            labelRequestStatus.setText(String.format("ERROR: %s", message));
            labelRequestStatus.setVisible(true);
        }

        return false;
    }

    /**
     * Builds a certificate path from the request signer's certificate and checks it against the
     * Java trust store and then the Windows one, setting requestStatus to UNTRUSTED or TRUSTED.
     * The boolean result is false only for a non-X.509 certificate, which also sets UNKNOWN, so
     * trust is reported only through requestStatus.
     */
    private boolean validateCertificates(Certificate signingCertificate, ArrayList<Certificate> otherCertificates)
    {
        if (!(signingCertificate instanceof X509Certificate))
        {
            requestStatus = RequestStatus.UNKNOWN;
            return false;
        }

        X509Certificate cert = (X509Certificate) signingCertificate;
        requestStatus = RequestStatus.UNTRUSTED;
        requestSigner = getCertificateInfo(cert.getSubjectX500Principal());

        ArrayList<Certificate> certs = new ArrayList<Certificate>();
        certs.add(cert);

        // A self-signed signer certificate forms a path of one certificate. Otherwise issuers are
        // taken from the certificates sent with the signature, or, when none were sent, looked up
        // in the Windows user store.
        if (!ElDCUtils.isSelfSigned(cert))
        {
            if (otherCertificates != null && otherCertificates.size() != 0)
            {
                // the self-signed root is not added to the path
                while (true)
                {
                    // Walks up by issuer name. It stops at a missing issuer or a self-signed one,
                    // leaving the trust anchor to come from the trust store passed to
                    // PKIXParameters.
                    X509Certificate c = this.getIssuerCertificate(cert, otherCertificates);
                    if (c == null || ElDCUtils.isSelfSigned(c))
                        break;

                    certs.add(c);
                    cert = c;
                }
            }
            else
            {
                // Briefly adds the certificate under a generated alias so the Windows store can
                // build its chain, then deletes it. Index 0 of the chain is the certificate
                // itself, so copying starts at 1. Any failure leaves the path holding only the
                // signer's certificate.
                KeyStore st = ElDCUtils.getWindowsUserStorage();
                if (st != null) {
                    String alias = ElDCBaseMessage.generateID();
                    try {
                        st.setCertificateEntry(alias, cert);
                        st.load(null, null);
                        Certificate[] chain = st.getCertificateChain(alias);
                        st.deleteEntry(alias);
                        for (int i = 1; i < chain.length; ++i) {
                            if (ElDCUtils.isSelfSigned((X509Certificate) chain[i]))
                                break;

                            certs.add(chain[i]);
                        }
                    }
                    catch (Exception e) {
                        // do nothing
                    }
                }
            }
        }

        // When no path can be built, the method still returns true and the status stays UNTRUSTED.
        CertPath path = ElDCUtils.createCertPath(certs);
        if (path == null)
            return true;

        KeyStore trustedStorage = ElDCUtils.getJavaTrustedStorage();
        if (trustedStorage != null && validateWithTrusted(path, trustedStorage))
        {
            this.requestStatus = RequestStatus.TRUSTED;
            return true;
        }

        trustedStorage = ElDCUtils.getWindowsTrustedStorage();
        if (trustedStorage != null && validateWithTrusted(path, trustedStorage))
        {
            this.requestStatus = RequestStatus.TRUSTED;
            return true;
        }

        return true;
    }

    /**
     * Returns the first X.509 certificate whose subject equals the given certificate's issuer, or
     * null if none matches. Only names are compared here, and signatures are checked later by PKIX
     * validation.
     */
    private X509Certificate getIssuerCertificate(X509Certificate subject, ArrayList<Certificate> certs)
    {
        X500Principal issuerName = subject.getIssuerX500Principal();

        for (Certificate cert : certs)
        {
            if (!(cert instanceof X509Certificate))
                continue;

            X500Principal subjectName = ((X509Certificate) cert).getSubjectX500Principal();
            if (issuerName.equals(subjectName))
                return (X509Certificate) cert;
        }

        return null;
    }

    /**
     * Runs PKIX validation with anchors taken from the store's trusted entries and default
     * parameters, under which revocation checking stays enabled. Any exception, whether from bad
     * anchors, a broken path or validation, counts as failure.
     */
    private boolean validateWithTrusted(CertPath path, KeyStore trusted)
    {
        try {
            CertPathValidator validator = CertPathValidator.getInstance("PKIX");
            PKIXParameters params = new PKIXParameters(trusted);
            validator.validate(path, params);
        }
        catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Builds a short display name from the subject: CN if present, else O with OU appended when
     * present, else C with ST and L appended when present. For example, "OU=Dev, C=DE" has no O,
     * so the result is "DE". With none of these attributes the result is an empty string.
     */
    private String getCertificateInfo(X500Principal subject)
    {
        HashMap<String,String> subjNames = convertX500Principal(subject);
        if (subjNames.containsKey("CN"))
            return subjNames.get("CN");

        StringBuilder s = new StringBuilder();
        if (subjNames.containsKey("O")) {
            s.append(subjNames.get("O"));
            if (subjNames.containsKey("OU")) {
                s.append(", ");
                s.append(subjNames.get("OU"));
            }
        }
        else if (subjNames.containsKey("C")) {
            s.append(subjNames.get("C"));
            if (subjNames.containsKey("ST"))
                s.append(", ").append(subjNames.get("ST"));
            if (subjNames.containsKey("L"))
                s.append(", ").append(subjNames.get("L"));
        }

        return s.toString();
    }

    /**
     * Parses the RFC1779 form of the name into RDN type-to-value pairs. LdapName lists RDNs from
     * right to left, so when a type repeats, the leftmost value in the string is put last and
     * kept. Returns null for a null principal or an unparsable name.
     */
    private HashMap<String,String> convertX500Principal(X500Principal principal)
    {
        if (principal == null)
            return null;

        LdapName name;
        try {
            name = new LdapName(principal.getName("RFC1779"));
        } catch (InvalidNameException e) {
            return null;
        }

        HashMap<String,String> result = new HashMap<String, String>();
        for (Rdn rdn : name.getRdns())
            result.put(rdn.getType(), (String) rdn.getValue());

        return result;
    }

    /**
     * The store password also serves as the key password in checkCertificates. Setting
     * keyPasswordSupported makes the table page ask for a separate key password when that attempt
     * fails or when several keys exist.
     */
    protected boolean loadJKS(String fileName, String password) {
        try {
            certificates = KeyStore.getInstance("JKS");
            try (FileInputStream stream = new FileInputStream(fileName)) {
                certificates.load(stream, password.toCharArray());
            }
            keyPasswordSupported = true;
            return checkCertificates(password);
        }
        catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Failed to load the java key store.\nError: " + e.getMessage());
            certificates = null;
            return false;
        }
    }

    /**
     * For PKCS12 the file password is the only one asked for. checkCertificates reuses it for the
     * keys, and the table page hides the key password field.
     */
    protected boolean loadPFX(String fileName, String password) {
        try {
            certificates = KeyStore.getInstance("PKCS12");
            try (FileInputStream stream = new FileInputStream(fileName)) {
                certificates.load(stream, password.toCharArray());
            }
            return checkCertificates(password);
        }
        catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Failed to load the PFX file.\nError: " + e.getMessage());
            certificates = null;
            return false;
        }
    }

    /**
     * Finds the provider by adding the prefix back to the combo box text, then loads its PKCS11
     * store with the PIN and no stream. A missing provider raises an error that is shown in the
     * same dialog as load failures.
     */
    protected boolean loadToken(String tokenName, String password) {
        try {
            Provider provider = Security.getProvider(PKCS11Prefix + tokenName);
            if (provider == null)
                throw new Exception(String.format("cannot access provider %s", PKCS11Prefix + tokenName));
            certificates = KeyStore.getInstance("PKCS11", provider);
            certificates.load(null, password.toCharArray());
            return checkCertificates(password);
        }
        catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Failed to open cryptographic token or smart card.\nError: " + e.getMessage());
            certificates = null;
            return false;
        }
    }

    /**
     * The Windows store takes no stream or password, and keys are read with an empty password.
     */
    protected boolean loadWindows()
    {
        try {
            certificates = KeyStore.getInstance("Windows-MY");
            certificates.load(null, null);
            return checkCertificates("");
        }
        catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Failed to open Windows certificate storage.\nError: " + e.getMessage());
            certificates = null;
            return false;
        }
    }

    /**
     * Scans key entries for RSA X.509 certificates that meet signingCertInfo, unless the user
     * chose another certificate. Exactly one match whose key can be read sets
     * bypassSelectCertificate. A second match clears the selection and returns true so the table
     * decides. An unreadable key also returns true, so the key password can be typed on the table
     * page.
     */
    private boolean checkCertificates(String password)
    {
        signingCert = null;
        signingKey = null;
        bypassSelectCertificate = false;

        if (certificates == null)
            return false;

        Enumeration aliases;
        try {
            aliases= certificates.aliases();
        }
        catch (KeyStoreException e) {
            JOptionPane.showMessageDialog(null, "Failed to get certificates list.\nError:" + e.getMessage());
            return false;
        }

        while (aliases.hasMoreElements()) {
            String alias = (String) aliases.nextElement();
            try {
                if (certificates.isKeyEntry(alias)) {
                    Certificate cert = certificates.getCertificate(alias);
                    if (cert instanceof X509Certificate &&
                        cert.getPublicKey().getAlgorithm().equalsIgnoreCase("RSA") &&
                        (signingCertInfo == null ||
                         checkUseOtherCertificate.isSelected() ||
                         isAppropriateCertificates((X509Certificate) cert))) {
                        // For example, with three aliases of which two qualify, the second match
                        // lands here and the first key that was read is discarded.
                        if (signingKey != null) {
                            signingCert = null;
                            signingKey = null;
                            bypassSelectCertificate = false;
                            return true;
                        }

                        try {
                            // The loop goes on after a hit so that a later match can still switch
                            // to the table page.
                            signingKey = certificates.getKey(alias, password.toCharArray());
                            signingCert = (X509Certificate) cert;
                            bypassSelectCertificate = true;
                            // do not break here - need to make sure there is only one key in the storage
                        }
                        catch (UnrecoverableKeyException e) {
                            return true;
                        }
                        catch (NoSuchAlgorithmException e) {
                        }
                    }
                }
            }
            catch (KeyStoreException e) {
            }
        }

        // Reached when nothing qualified, or when every qualifying key failed with
        // NoSuchAlgorithmException.
        if (signingKey == null) {
            JOptionPane.showMessageDialog(null, "The storage does not contain a certificate which can be used to sign the data");
            return false;
        }

        return true;
    }

    /**
     * Every subject RDN whose type is listed in signingCertInfo must carry a non-empty value equal
     * to the requested one, ignoring case. Listed attributes missing from the subject do not count
     * against it. For example, a request for CN "Signer" and O "Org" accepts a subject "CN=signer"
     * that has no O.
     */
    private boolean isAppropriateCertificates(X509Certificate cert)
    {
        if (signingCertInfo == null || signingCertInfo.size() == 0)
            return true;

        try {
            LdapName name = new LdapName(cert.getSubjectX500Principal().getName("RFC1779"));
            for (Rdn rdn : name.getRdns()) {
                String type = rdn.getType();
                if (signingCertInfo.containsKey(type)) {
                    String value = (String) rdn.getValue();
                    if (ElDCUtils.isEmpty(value))
                        return false;

                    if (!value.equalsIgnoreCase(signingCertInfo.get(type)))
                        return false;
                }
            }
        }
        catch (InvalidNameException e) {
            return false;
        }

        return true;
    }

    /**
     * Turns the file name, browse button and file password controls on or off together.
     */
    protected void enableFileStorageControls(boolean value) {
        labelFileName.setEnabled(value);
        textFileName.setEnabled(value);
        buttonBrowse.setEnabled(value);
        labelFilePassword.setEnabled(value);
        textFilePassword.setEnabled(value);
    }

    /**
     * The combo box needs both the token radio and tokenSelectionEnabled, while the PIN controls
     * follow the radio alone.
     */
    protected void enableTokenStorageControls(boolean value) {
        comboToken.setEnabled(value && tokenSelectionEnabled);
        labelTokenPassword.setEnabled(value);
        textTokenPassword.setEnabled(value);
    }

    /**
     * Fills the table with the same filter as checkCertificates: RSA X.509 key entries that meet
     * signingCertInfo unless another certificate was chosen. The expiry shows as day, two-digit
     * month and four-digit year separated by dots. The first view row is preselected, so Next
     * works without a click.
     */
    private boolean loadCertificatesToTable()
    {
        assert certificates != null;

        tableModel.setRowCount(0);

        Enumeration<String> aliases;
        try {
            aliases= certificates.aliases();
        }
        catch (KeyStoreException e) {
            JOptionPane.showMessageDialog(null, "Failed to get certificates list.\nError:" + e.getMessage());
            return false;
        }

        if (aliases != null) {
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                try {
                    if (certificates.isKeyEntry(alias)) {
                        Certificate cert = certificates.getCertificate(alias);
                        if (cert instanceof X509Certificate &&
                                cert.getPublicKey().getAlgorithm().equalsIgnoreCase("RSA") &&
                                (signingCertInfo == null ||
                                 checkUseOtherCertificate.isSelected() ||
                                 isAppropriateCertificates((X509Certificate) cert)))
                            tableModel.addRow(
                                new String[] {
                                    getCertificateInfo(((X509Certificate) cert).getSubjectX500Principal()),
                                    getCertificateInfo(((X509Certificate) cert).getIssuerX500Principal()),
                                    String.format("%1$te.%1$tm.%1$tY", ((X509Certificate) cert).getNotAfter()),
                                    alias
                                });
                    }
                }
                catch (KeyStoreException e) {
                }
            }
        }
        if (tableModel.getRowCount() == 0)
        {
            JOptionPane.showMessageDialog(null, "The store does not contain certificates which can be used to sign the data");
            return false;
        }

        tableCertificates.setRowSelectionInterval(0, 0);
        return true;
    }

    /**
     * Reads the chosen row's key with the typed key password, which is empty when the field is
     * hidden. Each failure shows a dialog and keeps the user on the table page.
     */
    private boolean loadCertificate() {
        int ndx = tableCertificates.getSelectedRow();
        if (ndx < 0) {
            JOptionPane.showMessageDialog(null, "You have to choose a certificate to be used to sign the data");
            return false;
        }

        // The sorter reorders rows, so the view index must be mapped to the model before the alias
        // is read.
        ndx = tableCertificates.convertRowIndexToModel(ndx);

        String alias = (String) tableModel.getValueAt(ndx, COLUMN_ALIAS);
        char[] password = textKeyPassword.getPassword();
        try {
            signingKey = certificates.getKey(alias, password);
            signingCert = (X509Certificate) certificates.getCertificate(alias);
        }
        catch (UnrecoverableKeyException e) {
            JOptionPane.showMessageDialog(null, "Certificate password is invalid.\nError: " + e.getMessage());
            return false;
        }
        catch (NoSuchAlgorithmException e) {
            JOptionPane.showMessageDialog(null, "Algorithm needed to read the certificate is unknown.\nError: " + e.getMessage());
            return false;
        }
        catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Cannot get the certificate\nError: " + e.getMessage());
            return false;
        }

        // A null result or a non-private key is rejected. This catches entries that yield no
        // private key for the alias.
        if (!(signingKey instanceof PrivateKey)) {
            JOptionPane.showMessageDialog(null, "The certificate does not contain a private key");
            return false;
        }

        return true;
    }

    /**
     * Fills in the summary page. Step numbers are 2 and 3 when the table page was skipped and 3
     * and 4 otherwise. The URL shown is dataUrl when set, else goUrl, matching where postDataToURL
     * sends the signature first.
     */
    private void updateProcessDataControls() {
        assert signingCert != null;
        assert signingKey != null;

        labelSubjectText.setText(getCertificateInfo(signingCert.getSubjectX500Principal()));
        labelIssuerText.setText(getCertificateInfo(signingCert.getIssuerX500Principal()));
        labelProcess.setText(String.format(STEP_PROCESS_DATA, bypassSelectCertificate ? 2 : 3));
        labelProgress.setText(String.format(STEP_SEND_SIGNATURE, bypassSelectCertificate ? 3 : 4));
        if (!ElDCUtils.isEmpty(dataUrl))
            labelUrlText.setText(dataUrl);
        else if (!ElDCUtils.isEmpty(goUrl))
            labelUrlText.setText(goUrl);
        else
            labelUrlText.setText("NO URL TO SEND THE SIGNATURE BACK TO THE SERVER");
    }

    @SuppressWarnings("unchecked")
	protected void loadTokensList() {
        comboToken.removeAllItems();

        try {
            Provider[] providers = Security.getProviders();
            if (providers != null) {
                for (Provider p : providers) {
                    String name = p.getName();
                    if (!ElDCUtils.isEmpty(name) && name.startsWith(PKCS11Prefix))
                        comboToken.addItem(name.substring(PKCS11Prefix.length()));
                }
            }
        }
        catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Signs once and then sends. Two operation handlers, for X.509 and PKCS#7 signing, get the
     * open store and the chosen key before endProcess writes the response. On success the key
     * material, store, server and request are dropped and a token session is logged out. A failed
     * send leaves the signature in place, so Try Again only resends it.
     */
    protected boolean processData() {
        if (signature == null) {
            labelProgressText.setText(String.format(PROGRESS_SIGNING_TEXT, data.length));
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                ElDCX509SignOperationHandler x509Listener = new ElDCX509SignOperationHandler();
                x509Listener.addKeyStore(certificates);
                x509Listener.setSigningCertificate(signingCert, signingKey);
                server.addOperationHandler(x509Listener);

                ElDCPKCS7SignOperationHandler pkcsListener = new ElDCPKCS7SignOperationHandler();
                pkcsListener.addKeyStore(certificates);
                pkcsListener.setSigningCertificate(signingCert, signingKey);
                server.addOperationHandler(pkcsListener);

                server.endProcess(request, output);
            }
            catch (Exception e) {
                JOptionPane.showMessageDialog(null, "Failed to sign the data.\nError: " + e.getMessage());
                labelProgressText.setText(PROGRESS_FAILED_TEXT);
                buttonBack.setEnabled(true);
                buttonNext.setEnabled(true);
                return false;
            }

            // From here the signature exists, so any later call skips straight to sending.
            signature = output.toByteArray();

            // The provider is read before certificates is set to null. Only providers that support
            // logout, as PKCS#11 ones do, are logged out.
            Provider p = certificates.getProvider();
            signingKey = null;
            signingCert = null;
            certificates = null;
            server = null;
            request = null;

            if (p != null && p instanceof AuthProvider) {
                try {
                    ((AuthProvider) p).logout();
                }
                catch (LoginException e) {
                    /**
                     * Do nothing.
                     * Logout failure should not prevent processing
                     */
                }
            }
        }
        labelProgressText.setText(PROGRESS_SENDING_TEXT);
        if (postDataToURL()) {
            labelProgressText.setText(String.format(PROGRESS_SUCCEEDED_TEXT, signature.length));
            return true;
        }
        else {
            labelProgressText.setText(PROGRESS_FAILED_TEXT);
            // The button is relabelled and enabled, and the next press returns to this method
            // through the PAGE_PROCESS_DATA case.
            buttonNext.setText(BUTTON_AGAIN);
            buttonNext.setEnabled(true);
            return false;
        }
    }

    /**
     * Sends the signature in two steps. Step one POSTs it as the body to DataURL when set, and any
     * reply other than 200 stops there. Step two points the browser at GoURL, adding sessionid
     * and, when nothing was POSTed, the Base64 signature as data. Without GoURL, success requires
     * that the POST happened.
     */
    @SuppressWarnings("resource")
	protected boolean postDataToURL() {
        boolean dataSentByPost = false;
        URL url = null;

        // Step #1 - posting signature to DataURL
        if (!ElDCUtils.isEmpty(dataUrl)) {
            try {
                url = new URL(getDocumentBase(), dataUrl);
                // For example, DataURL "sign?x=1" with session id "a b" becomes
                // "sign?x=1&sessionid=a+b", since URLEncoder turns spaces into '+'.
                if (sessionId != null && sessionId.length() != 0) {
                    String query = url.getQuery();
                    StringBuilder b = new StringBuilder(query == null ? "" : query);
                    if (b.length() != 0)
                        b.append("&");
                    b.append("sessionid=");
                    b.append(URLEncoder.encode(sessionId, "utf-8"));

                    // The URL is rebuilt from its path plus the new query, so any fragment of the
                    // original is dropped.
                    url = new URL(url, url.getPath() + "?" + b.toString());
                }

                // start to connect
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Output must be enabled before the body can be written. Fixed-length streaming
                // sends exactly signature.length bytes without buffering the whole body first.
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/xml");
                connection.setRequestProperty("Connection", "close");
                connection.setFixedLengthStreamingMode(signature.length);

                // send the signature
                OutputStream output = connection.getOutputStream();
                output.write(signature, 0, signature.length);
                output.flush();
                output.close();

                // Reading the response code completes the exchange. Anything other than 200 is
                // reported together with the number of bytes sent.
                int result = connection.getResponseCode();
                if (result != HttpURLConnection.HTTP_OK) {
                    JOptionPane.showMessageDialog(null,
                                                  "Failed to post the data (" + String.valueOf(signature.length) + " bytes) to the HTTP server.\n" +
                                                  "HTTP Error: " + String.valueOf(result) + " " + connection.getResponseMessage());
                    return false;
                }

                // Records the successful POST, so the redirect below omits the data parameter.
                dataSentByPost = true;
            }
            catch (MalformedURLException e) {
                JOptionPane.showMessageDialog(null, "Failed to parse DataURL parameter.\nError: " + e.getMessage());
                return false;
            }
            catch (IOException e) {
                JOptionPane.showMessageDialog(null, "Failed to connect to " + url.toString() + ".\nError: " + e.getMessage());
                return false;
            }
        }

        // Step #2 - redirecting to GoUrl
        if (ElDCUtils.isEmpty(goUrl)) {
            // Without a GoURL there is no redirect, and the run counts as a success only when the
            // POST above went through.
            if (!dataSentByPost) {
                JOptionPane.showMessageDialog(null, "No URL specified to post the signature to.");
                return false;
            }

            return true;
        }

        try {
            // GoURL is resolved against the document base. Its existing query is kept, and new
            // parameters are joined with '&'.
            url = new URL(getDocumentBase(), goUrl);
            String query = url.getQuery();
            StringBuilder b = new StringBuilder(query == null ? "" : query);
            if (sessionId != null && sessionId.length() != 0) {
                if (b.length() != 0)
                    b.append("&");
                b.append("sessionid=").append(URLEncoder.encode(sessionId, "utf-8"));
            }
            // The signature rides in the query only as a fallback when no POST was made.
            if (!dataSentByPost) {
                if (b.length() != 0)
                    b.append("&");
                b.append("data=");
                b.append(URLEncoder.encode(ElBase64.encodeString(signature), "utf-8"));
            }

            url = new URL(url, url.getPath() + "?" + b.toString());
            // The applet context points the browser at the built URL, and the method reports
            // success without waiting for the page.
            getAppletContext().showDocument(url);

            return true;
        }
        catch (MalformedURLException e) {
            JOptionPane.showMessageDialog(null, "Failed to parse GoURL parameter.\nError: " + e.getMessage());
            return false;
        }
        catch (UnsupportedEncodingException e) {
            // should never happen - utf-8 is always supported
            return false;
        }
    }

    private boolean useFileStorage() {
        return allowFileStorage;
    }

    private boolean useTokenStorage() {
        return allowTokenStorage;
    }

    /**
     * Windows storage counts as usable only when allowed, when the provider's version number is at
     * least 1.6, when the store loads, and when it holds at least one key entry with an RSA X.509
     * certificate. Any error while opening the store gives false.
     */
    private boolean useWindowsStorage() {
        if (!allowWindowsStorage)
            return false;

        KeyStore storage;
        Enumeration<String> entries;
        try {
            storage = KeyStore.getInstance("Windows-MY");
            if (storage.getProvider().getVersion() < 1.6)
                return false;

            storage.load(null, null);
            entries = storage.aliases();
        }
        catch (Exception e) {
            return false;
        }

        while (entries.hasMoreElements()) {
            String alias = entries.nextElement();
            try {
                if (storage.isKeyEntry(alias)) {
                    Certificate cert = storage.getCertificate(alias);
                    if (cert instanceof X509Certificate &&
                            cert.getPublicKey().getAlgorithm().equalsIgnoreCase("RSA"))
                        return true;
                }
            }
            catch (KeyStoreException e) {
            }
        }

        return false;
    }

    /**
     * Table model whose cells are never editable, so double-clicking a row cannot change the
     * displayed values or the hidden alias.
     */
    protected class CertificatesTableModel extends DefaultTableModel {
        public CertificatesTableModel(String[] columns) {
            super(columns, 0);
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    }

    /**
     * File chooser filter that matches files by extension, ignoring case. Directories are always
     * accepted so the user can browse into them.
     */
    protected class CertificateFileFilter extends FileFilter {

        protected String description;
        protected String[] extensions;

        /**
         * Extensions are lower-cased once here, so accept only needs to lower-case the file's
         * extension.
         */
        public CertificateFileFilter(String description, String[] extensions) {
            this.description = description;
            this.extensions = new String[extensions.length];
            for (int i = 0; i < extensions.length; ++i)
                this.extensions[i] = extensions[i].toLowerCase();
        }

        @Override
        public boolean accept(File f) {
            if (f.isDirectory())
                return true;

            String fileName = f.getName();
            if (ElDCUtils.isEmpty(fileName))
                return false;

            int ndx = fileName.lastIndexOf('.');
            // Names with no dot, a leading dot or a trailing dot have no usable extension and are
            // rejected.
            if (ndx <= 0 || ndx == fileName.length() - 1)
                return false;

            String ext = fileName.substring(ndx + 1).toLowerCase();
            for (String s : extensions)
                if (s.equals(ext))
                    return true;

            return false;
        }

        @Override
        public String getDescription() {
            return description;
        }
    }

    /**
     * Outcome of checking the request's signature. loadData shows it as a colored banner.
     */
    private enum RequestStatus {
        UNSIGNED,
        UNKNOWN,
        UNTRUSTED,
        TRUSTED,
        INVALID,
    }

    /**
     * Combo box model that keeps token names in case-insensitive order. Both add and insert place
     * items where the binary search says, so getIndexOf can use the same search.
     */
    protected class TokensComboBoxModel extends DefaultComboBoxModel {
        /**
         * Binary search that returns the index of a matching element, ignoring case, or else the
         * insertion point. For example, in ["a","c","e"], "c" gives 1 and "d" gives 2.
         */
        protected int find(Object item)
        {
            int l = 0;
            int h = getSize() - 1;
            while (l <= h)
            {
                int m = (l + h) >> 1;
                String i = (String) getElementAt(m);
                int c = i.compareToIgnoreCase((String) item);
                if (c < 0)
                    l = m + 1;
                else
                {
                    h = m - 1;
                    // On a match, l is set to m while h is m − 1, which ends the loop and returns
                    // the index of the match.
                    if (c == 0)
                        l = m;
                }
            }

            return l;
        }

        @Override
        public void addElement(Object anObject) {
            // Appending goes through insertElementAt, so the list stays sorted.
            insertElementAt(anObject, getSize());
        }

        @Override
        public int getIndexOf(Object anObject) {
            int ndx = find(anObject);
            // An insertion point at the end, or one whose element differs from the target ignoring
            // case, means the name is absent, so -1 is returned as DefaultComboBoxModel does.
            if (ndx == getSize() || ((String) getElementAt(ndx)).compareToIgnoreCase((String) anObject) != 0)
                ndx = -1;

            return ndx;
        }

        @Override
        public void insertElementAt(Object anObject, int index) {
            int ndx = find(anObject);
            // The requested index is ignored in favor of the sorted position, and the item is
            // stored as its string form.
            super.insertElementAt(anObject.toString(), ndx);
        }
    }
}
