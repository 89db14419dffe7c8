package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** The text box's Send SMS: the SMS page splits the text into parts and sends them in order. */
public class SmsTest {

    @Test
    public void sendsTheTextOfTheTextBoxAsSmsInParts() throws Exception {
        Phone.home(SmsTest.class);
        Phone p = Phone.startAtMainMenu();
        p.put("sms.txt", "x".getBytes("GBK"));
        ScreenKeys.select(p, ScreenKeys.openCard(p), "sms.txt");
        p.key(Phone.SOFT_LEFT);
        p.key('4'); // Edit
        p.waitTop("TextEditor");
        p.key(Phone.SOFT_LEFT);
        p.keys('3', '1'); // Edit > Insert: the text box
        StringBuilder text = new StringBuilder();
        // A hundred different characters from U+4E00 on, so a part cut one character off would
        // show in the expected strings.
        for (int i = 0; i < 100; i++) {
            text.append((char) ('一' + i));
        }
        ScreenKeys.type(p, text.toString(), "Send SMS");
        Object page = p.waitTop("SmsPage");
        // about 152 bytes a part, a Chinese character counting two: 77 and 23 characters
        assertTrue(p.text(page).contains("---- 2 ----\n" + text.substring(77) + "\n"));
        ScreenKeys.fill(p, page, "InputField", "10086");
        p.key(Phone.SOFT_LEFT); // OK
        assertEquals("sent to: 10086", ScreenKeys.alert(p));
        // The sent messages go to sms-sent.txt, two folders above the card.
        File sent = new File(p.card.getParentFile().getParentFile(), "sms-sent.txt");
        // Each part is written as its own message, in order, with the number and a blank line
        // after it.
        assertEquals("To: 10086\n" + text.substring(0, 77) + "\n\nTo: 10086\n" + text.substring(77) + "\n\n",
                new String(Phone.read(sent), "UTF-8"));
        p.command(p.label("Cancel")); // back from the text box to the editor
        p.waitTop("TextEditor");
    }
}
