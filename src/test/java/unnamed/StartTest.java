package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Start, open a book from the memory card, page it, exit. */
public class StartTest {

    @Test
    public void opensABookFromTheCardAndPagesIt() throws Exception {
        Phone.home(StartTest.class);
        StringBuilder book = new StringBuilder();
        // Three hundred chapter lines, GBK encoded, so the book runs over many pages.
        for (int i = 1; i <= 300; i++) {
            book.append("第").append(i).append("章 天地玄黄，宇宙洪荒。\n");
        }
        Phone p = Phone.startAtMainMenu();
        p.put("book.txt", book.toString().getBytes("GBK"));
        HomeSteps.chooseRow(p, p.label("Auto Setup")); // the program's folders, font/ among them
        p.waitTop("Notification"); // "create success"
        p.key(Phone.SOFT_RIGHT);
        for (int i = 1; i <= 12; i++) {
            // Put after Auto Setup has made the font folder; the files are empty because only
            // their names are listed.
            p.put("Anyview/font/f" + i + ".font", new byte[0]);
        }

        p.key(Phone.SOFT_LEFT);
        p.key('1'); // Open
        Object browser = p.waitTop("FileBrowser");
        assertTrue(p.text(browser).contains("e/"));
        // At the phone root the menu's Open and Management rows are disabled: Fire and the left soft
        // key open no sub menu, as the number key does not.
        p.key(Phone.SOFT_LEFT);
        int layers = p.popups().size();
        p.keys(Phone.FIRE, Phone.SOFT_LEFT);
        // Neither key may add a popup layer.
        assertEquals(layers, p.popups().size());
        p.key(Phone.SOFT_RIGHT);
        // e/ is the second row at the root.
        p.keys(Phone.DOWN, Phone.FIRE); // e/
        p.waitFor("the card's files", () -> p.text(p.top()).contains("book.txt"));
        ScreenKeys.select(p, p.top(), "book.txt"); // below the program's folder
        p.key(Phone.FIRE);
        Object reader = p.waitTop("TextReaderScreen");
        p.waitFor("the text", () -> ((Vector<?>) p.get(reader, "lines")).size() > 10);
        assertEquals("第1章 天地玄黄，宇宙洪荒。", ((String) p.get(((Vector<?>) p.get(reader, "lines")).get(0), "text")).trim());

        // Paging on must move the scroll offset forward.
        int before = (Integer) p.get(reader, "scrollOffset");
        p.key(Phone.RIGHT);
        p.waitFor("the next page", () -> (Integer) p.get(reader, "scrollOffset") > before);

        // Setup > Font lists the twelve fonts of the card too, more rows than fit: scrolled to its
        // end, a tap in the strip below the last row selects nothing past it, and a row is hit where
        // it is drawn, 5 pixels down.
        p.menu('6', '3');
        Object fonts = p.top();
        int rows = ((Object[]) p.get(fonts, "items")).length;
        int visible = (Integer) p.get(fonts, "visibleRows");
        assertTrue(visible < rows);
        // Wrapping to the last row scrolls the list to its end, so the first row drawn is item
        // rows - visible.
        p.key(Phone.UP); // wraps to the last row
        int x = (Integer) p.call(fonts, "getX") + 10;
        int top = (Integer) p.call(fonts, "getY");
        // Two pixels above the bottom edge, in the strip under the last row.
        p.tap(x, top + (Integer) p.call(fonts, "getHeight") - 2);
        assertEquals(rows - 1, p.get(fonts, "selectedIndex"));
        int rowHeight = (Integer) p.get("ButtonGroup", "rowHeight");
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Rows are drawn from top + 5: with rowHeight 20 and visible 6 the press is at top + 82,
        // inside drawn row 3, item rows - 3.
        display.pointerPressed(x, top + rowHeight * (visible - 2) + 2); // in the drawn row visible - 3
        display.pointerReleased(x, top + 5 + rowHeight / 2); // on another row: only the press selects
        p.idle();
        assertEquals(rows - 3, p.get(fonts, "selectedIndex"));
        p.keys(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        p.waitTop("TextReaderScreen");

        // Exit saves the reading history; the next start lists the book on the main menu.
        p.key(Phone.SOFT_RIGHT);
        p.waitTop("MainMenu");
        // The reading history is read back by a new start.
        Phone again = p.restart();
        assertTrue(again.text(again.screen()).contains("book.txt"));
    }
}
