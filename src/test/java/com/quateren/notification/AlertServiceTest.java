/*
 * Runs AlertService end to end: alert types are loaded from tables, raised messages are queued,
 * and a processor thread mails them and moves them to the archive tables. Each test rebuilds the
 * schema from a SQL resource and initialises the service with its own properties. It waits on the
 * archive with archived(), and stops every processor before dropping the schema. GreenMail stands
 * in as the SMTP server on a port chosen once for the whole class.
 */
package com.quateren.notification;

import static com.quateren.database.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.quateren.database.IDatabaseManager;
import com.quateren.database.TestDatabase;
import com.quateren.notification.alert.Alert;
import com.quateren.notification.alert.Message;
import com.quateren.notification.processor.MessageProcessorFactory;
import com.quateren.notification.processor.MessageProcessorManager;
import com.quateren.notification.processor.util.EmailUtil;
import com.quateren.notification.processor.util.ThreadUtil;

/**
 * Alerts as a caller raises them: AlertService.init, raise, enqueue; the processor thread mails
 * them to GreenMail and archives them. The queue's Oracle SQL runs through the Oracle stand-in.
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class AlertServiceTest {

    /**
     * Each entry becomes a drop statement with IF EXISTS, for example "TABLE ARAFALERTTYPE" gives
     * "DROP TABLE IF EXISTS ARAFALERTTYPE". Every entry holds exactly one space for that
     * replacement.
     */
    static final String[] DROP = { "TABLE ARAFALERTTYPEMASTER", "TABLE ARAFALERTTYPE", "TABLE ARAFMESSAGEQUEUE",
            "TABLE ARAFMESSAGEPARAM", "TABLE ARAFMESSAGEQUEUEARCHIVE", "TABLE ARAFMESSAGEPARAMARCHIVE",
            "SEQUENCE ARAFALERTIDSEQUENCE", "SEQUENCE ARAFMESSAGEIDSEQUENCE", "SEQUENCE ARAFPROCESSORIDSEQUENCE" };

    static IDatabaseManager manager;
    static int smtpPort;
    /**
     * Stays null in tests that leave SMTP down, which is checked before stopping it.
     */
    GreenMail greenMail;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        manager = TestDatabase.oracleStandIn();
        // JavaMail's default session keeps the first port it is given, so one port serves all tests
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket is closed again at once, so only the free port number is kept for
            // GreenMail to bind later.
            smtpPort = s.getLocalPort();
        }
    }

    @BeforeEach
    void createSchema() throws Exception {
        // Dropping first clears what a failed earlier run may have left.
        dropSchema();
        String schema;
        try (InputStream in = getClass().getResourceAsStream("/sql/alert.sql")) {
            // Comment lines are removed before the split, so their text never becomes or breaks up
            // a statement.
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
        }
        for (String stmt : schema.split(";")) {
            // The text after the final ";" is blank and is skipped.
            if (!stmt.isBlank()) {
                sql(stmt);
            }
        }
        sql("INSERT INTO ARAFALERTTYPEMASTER VALUES (1, 'WELCOME'), (2, 'REMINDER')");
        // Alert type 1 (WELCOME) uses a Regex template and type 2 (REMINDER) a VTL template.
        sql("INSERT INTO ARAFALERTTYPE VALUES (1, 1, 'mail', 'email', 'Regex', 'notification.alerts', 'welcome', 'N'),"
                + " (2, 1, 'mail', 'email', 'VTL', 'notification.alerts', 'reminder', 'N')");
    }

    @AfterEach
    void stop() throws Exception {
        // the caller's stop: each processor loop ends after its current sleep
        MessageProcessorManager.stopAll();
        // Waits up to ten seconds for the default email processor's thread and requires it to have
        // ended, so the next test starts with no running processor.
        Thread t = ThreadUtil.getRunningThread(MessageProcessorFactory.getEmailMessageProcessor("default"));
        if (t != null) {
            t.join(10000);
            assertFalse(t.isAlive());
        }
        if (greenMail != null) {
            greenMail.stop();
        }
        dropSchema();
    }

    static void dropSchema() throws Exception {
        for (String d : DROP) {
            sql("DROP " + d.replace(" ", " IF EXISTS "));
        }
    }

    /** SUCCESS and TRIALCOUNT of each archived message, by alert type, once count messages are archived. */
    static String archived(int count) throws Exception {
        // Polls at most 300 times, 100 ms apart, about 30 seconds. It returns as soon as the
        // archive holds exactly count rows and the queue is empty.
        for (int i = 0; i < 300; i++) {
            Connection c = manager.getConnection();
            try (Statement st = c.createStatement()) {
                ResultSet rs = st.executeQuery("SELECT (SELECT COUNT(*) FROM ARAFMESSAGEQUEUE), ALERTTYPEID, SUCCESS,"
                        + " TRIALCOUNT FROM ARAFMESSAGEQUEUEARCHIVE ORDER BY ALERTTYPEID");
                StringBuilder b = new StringBuilder();
                int rows = 0;
                // The queue count repeats on every archive row. With an empty archive it stays -1,
                // so a count of 0 can never match.
                int queued = -1;
                while (rs.next()) {
                    queued = rs.getInt(1);
                    // Each row becomes alert type, success and trial count, so "1:0/3" is a
                    // WELCOME message that failed after three trials.
                    b.append(rs.getInt(2)).append(':').append(rs.getInt(3)).append('/').append(rs.getInt(4)).append(' ');
                    rows++;
                }
                if (rows == count && queued == 0) {
                    return b.toString().trim();
                }
            } finally {
                manager.release(c);
            }
            Thread.sleep(100);
        }
        // Returned instead of throwing, so the assertion shows the expected text next to this.
        return "not archived";
    }

    static Properties props(boolean pool) {
        Properties p = new Properties();
        // A one-second poll keeps the wait short.
        p.setProperty("emailMessageProcessor.pollingIntervalSeconds", "1");
        p.setProperty("emailMessageProcessor.avgProcessingTimeSeconds", "60");
        p.setProperty("messageProcessor.defaultConfiguration", "true");
        // A message is tried at most three times, which is the 3 in the failed "x:0/3" results.
        p.setProperty("message.maxTrialCount", "3");
        p.setProperty("message.processingDelayMinutes", "0");
        p.setProperty("message.fromMailId", "alerts@example.com");
        p.setProperty("message.fromUsername", "Alerts");
        p.setProperty("mail.smtp.host", "127.0.0.1");
        p.setProperty("mail.smtp.port", String.valueOf(smtpPort));
        // Switches between a pooled transport and one per message.
        p.setProperty("mail.smtp.transport.pool", String.valueOf(pool));
        return p;
    }

    static void raise(Alert alert, String to, String user) {
        Message m = alert.getMessage("mail");
        m.addTemplateParam("user", user);
        // The count parameter fills the reminder body, which reads "3 tasks are due."
        m.addTemplateParam("count", Integer.valueOf(3));
        m.addToAddress(to);
        // preprocess runs before enqueue, once the parameters and recipient are set.
        m.preprocess();
        AlertService.enqueue(alert);
    }

    void startSmtp() {
        greenMail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
    }

    @Test
    void regexAndVelocityAlertsAreMailedAndArchived() throws Exception {
        startSmtp();
        AlertService.init(props(false));
        raise(AlertService.getAlertByName("WELCOME"), "bob@example.com", "Bob");
        raise(AlertService.getAlert(2), "ann@example.com", "Ann");

        assertTrue(greenMail.waitForIncomingEmail(30000, 2));
        MimeMessage[] mails = greenMail.getReceivedMessages();
        // Both mails arrive in no fixed order, so they are sorted by subject: "Reminder for Ann"
        // comes before "Welcome Bob".
        Arrays.sort(mails, Comparator.comparing(m -> {
            try {
                return m.getSubject();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }));
        assertEquals("Reminder for Ann", mails[0].getSubject());
        assertEquals("ann@example.com", ((InternetAddress) mails[0].getAllRecipients()[0]).getAddress());
        // The VTL body is followed by an HTML comment carrying the processor id, so only the start
        // of the body is compared.
        assertTrue(mails[0].getContent().toString().startsWith("<p>Dear Ann, 3 tasks are due.</p><!-- Processor id:"));
        assertEquals("Welcome Bob", mails[1].getSubject());
        assertEquals("bob@example.com", ((InternetAddress) mails[1].getAllRecipients()[0]).getAddress());
        assertEquals(new InternetAddress("alerts@example.com", "Alerts"), mails[1].getFrom()[0]);
        assertEquals("Alerts", ((InternetAddress) mails[1].getFrom()[0]).getPersonal());
        assertTrue(mails[1].getContentType().startsWith("text/html"));
        assertTrue(mails[1].getContent().toString().startsWith("<p>Welcome Bob, your account is ready.</p>"));

        // Both types were sent on their first trial: success 1 with trial count 1.
        assertEquals("1:1/1 2:1/1", archived(2));
    }

    @Test
    void smtpDownIsRetriedThenArchivedAsFailed() throws Exception {
        // No GreenMail is started, so every connection to the port is refused.
        AlertService.init(props(false));
        raise(AlertService.getAlertByName("WELCOME"), "bob@example.com", "Bob");
        assertEquals("1:0/3", archived(1));
        // pooled: no transport can be borrowed, which fails the same way
        AlertService.init(props(true));
        raise(AlertService.getAlertByName("WELCOME"), "bob@example.com", "Bob");
        assertEquals("1:0/3 1:0/3", archived(2));
    }

    @Test
    void pooledTransportDelivers() throws Exception {
        startSmtp();
        AlertService.init(props(true));
        // the server refuses the recipient: each try hands its transport back, more tries than the pool holds
        for (int i = 0; i < 9; i++) {
            // Nine messages, each tried three times, borrow and return a transport far more often
            // than the pool holds.
            raise(AlertService.getAlertByName("WELCOME"), "\"a>b\"@example.com", "Nobody");
        }
        assertEquals("1:0/3 ".repeat(9).trim(), archived(9));
        // This delivery can only succeed if the earlier failures handed every transport back.
        raise(AlertService.getAlertByName("WELCOME"), "bob@example.com", "Bob");
        assertTrue(greenMail.waitForIncomingEmail(30000, 1));
        assertEquals("Welcome Bob", greenMail.getReceivedMessages()[0].getSubject());
        assertTrue(archived(10).contains("1:1/1"));
    }

    @Test
    void queuedMessageOfARemovedAlertTypeIsStillMailed() throws Exception {
        startSmtp();
        Properties held = props(false);
        // With the default configuration off, the message stays queued until the next init starts
        // the processor.
        held.setProperty("messageProcessor.defaultConfiguration", "false");
        AlertService.init(held);
        raise(AlertService.getAlertByName("WELCOME"), "bob@example.com", "Bob");
        // the alert type leaves the configuration while its message waits in the queue
        sql("DELETE FROM ARAFALERTTYPE WHERE ALERTTYPEID = 1");
        AlertService.init(props(false));
        assertTrue(greenMail.waitForIncomingEmail(30000, 1));
        assertEquals("1:1/1", archived(1));
    }

    @Test
    void newSmtpPortAppliesAfterInitAgain() throws Exception {
        Properties held = props(false);
        held.setProperty("messageProcessor.defaultConfiguration", "false");
        AlertService.init(held);
        // Creates the default mail session with the first port before the port changes.
        EmailUtil.getDefaultSession();
        int newPort;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            newPort = s.getLocalPort();
        }
        greenMail = new GreenMail(new ServerSetup(newPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        Properties moved = props(false);
        moved.setProperty("mail.smtp.port", String.valueOf(newPort));
        // Initialising again with the new port must reach the server started on it, even though
        // the session already exists.
        AlertService.init(moved);
        raise(AlertService.getAlertByName("WELCOME"), "bob@example.com", "Bob");
        assertTrue(greenMail.waitForIncomingEmail(30000, 1));
        assertEquals("1:1/1", archived(1));
    }

    @Test
    void alertByNameAndNameByIdAgree() {
        Properties p = props(false);
        p.setProperty("messageProcessor.defaultConfiguration", "false");
        AlertService.init(p);
        Alert reminder = AlertService.getAlertByName("REMINDER");
        // Alert type ids come back as BigDecimal, so a BigDecimal is used for the comparison.
        assertEquals(new BigDecimal(2), reminder.getAlertTypeId());
        assertEquals("VTL", reminder.getMessage("mail").getTemplateType());
        assertEquals("REMINDER", AlertService.getAlertNameById(reminder.getAlertTypeId()));
        assertEquals("WELCOME", AlertService.getAlert(1).getAlertName());
        // An id with no alert type gives null.
        assertNull(AlertService.getAlertNameById(new BigDecimal(3)));
    }
}
