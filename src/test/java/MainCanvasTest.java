/*
 * Waits for the headless launch to show a MainCanvas, and then every test drives that one shared
 * canvas. Each test begins from newGame, and most then empty the slots of juego and lay chosen
 * cards so the outcomes are fixed. The cursor is placed by writing cursorX and cursorY directly,
 * and keys go straight to keyPressed. Assertions read slot contents, the cursor, lugarEnMazo,
 * mostrando and selected.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the Solitario MIDlet once in MicroEmulator's headless mode and presses keys on its canvas. */
public class MainCanvasTest {

    static MainCanvas canvas;
    /**
     * Keeps the juego array captured at launch, so startShowsAFullDeal can check the deal that was
     * first shown even after deal() has run.
     */
    static Vector[] started;

    @BeforeClass
    public static void start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "Solitario"});
        // Polls at most 200 times, 25 ms apart, which is about five seconds. If no MainCanvas
        // appears, the cast yields null or throws, and the next line fails.
        for (int i = 0; i < 200 && !(current() instanceof MainCanvas); i++) Thread.sleep(25);
        canvas = (MainCanvas) current();
        started = canvas.juego;
    }

    static Object current() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        // Yields null until the MIDlet and its display access exist, so the polling loop can call
        // it while startup is still running.
        return access == null || access.getDisplayAccess() == null ? null : access.getDisplayAccess().getCurrent();
    }

    /** Every test starts from its own deal, so the one shown at start stays as it was dealt. */
    @Before
    public void deal() {
        canvas.newGame();
    }

    static void press(int gameAction) {
        // Turns a game action into this canvas's own key code, so tests need no device-specific
        // numbers. Calling keyPressed directly runs the handler at once.
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    static void at(int x, int y) {
        canvas.cursorX = x;
        canvas.cursorY = y;
    }

    /** Selects the card under one cursor position with FIRE and places it on another with FIRE. */
    static void move(int fromX, int fromY, int toX, int toY) {
        at(fromX, fromY);
        press(Canvas.FIRE);
        at(toX, toY);
        press(Canvas.FIRE);
    }

    static MainCanvas.Carta card(int n, int palo) {
        // Carta is an inner class, so each card has to be made through the shared canvas.
        return canvas.new Carta(n, palo);
    }

    static MainCanvas.Carta hidden(int n, int palo) {
        MainCanvas.Carta carta = card(n, palo);
        carta.setVisible(false);
        return carta;
    }

    static void clear() {
        // Empties slots 0 to 11. Slot 12 shares slot 0's Vector, so the waste is emptied as well.
        for (int i = 0; i < 12; i++) canvas.juego[i].removeAllElements();
    }

    /** Lays the cards on a slot, bottom card first. */
    static void lay(int slot, MainCanvas.Carta... cards) {
        for (int i = 0; i < cards.length; i++) canvas.juego[slot].addElement(cards[i]);
    }

    static MainCanvas.Carta top(int slot) {
        // Throws on an empty slot, so tests call it only after a card is known to be there.
        return (MainCanvas.Carta) canvas.juego[slot].lastElement();
    }

    @Test
    public void startShowsAFullDeal() {
        Set<String> seen = new HashSet<String>();
        for (int i = 1; i < 8; i++) {
            assertEquals(i, started[i].size());
            for (int j = 0; j < i; j++) {
                MainCanvas.Carta carta = (MainCanvas.Carta) started[i].elementAt(j);
                assertEquals(j == i - 1, carta.isVisible());
                // Cards are compared by their text. The 28 column cards plus the 24 stock cards
                // give 52 distinct texts, so no card repeats.
                seen.add(carta.getString());
            }
        }
        assertEquals(24, started[0].size());
        assertSame(started[0], started[12]);
        for (int j = 0; j < 24; j++) seen.add(((MainCanvas.Carta) started[0].elementAt(j)).getString());
        for (int i = 8; i < 12; i++) assertTrue(started[i].isEmpty());
        assertEquals(52, seen.size());
    }

    @Test
    public void fireOnTheStockTurnsThreeThenTheRestThenRecycles() {
        clear();
        // Lays five stock cards, and the cursor sits on slot 0 after newGame. The first FIRE sets
        // lugarEnMazo to 2. The next sets it to 4 with mostrando 1, since only two cards remain.
        // The third sets it to -1, past the end, and the fourth sets it to 2 again.
        lay(0, card(1, 0), card(2, 0), card(3, 0), card(4, 0), card(5, 0));
        press(Canvas.FIRE);
        assertEquals(2, canvas.lugarEnMazo);
        assertEquals(2, canvas.mostrando);
        press(Canvas.FIRE);
        assertEquals(4, canvas.lugarEnMazo);
        assertEquals(1, canvas.mostrando);
        press(Canvas.FIRE);
        assertEquals(-1, canvas.lugarEnMazo);
        press(Canvas.FIRE);
        assertEquals(2, canvas.lugarEnMazo);
    }

    @Test
    public void leftAndRightCycleThroughEverySlot() {
        // RIGHT from slot 0 visits the waste 12, then foundations 8 to 11, then columns 1 to 7,
        // and returns to 0. LEFT walks the same list backwards.
        int[] order = {12, 8, 9, 10, 11, 1, 2, 3, 4, 5, 6, 7, 0};
        for (int i = 0; i < order.length; i++) {
            press(Canvas.RIGHT);
            assertEquals(order[i], canvas.cursorX);
            int x = order[i];
            // On the stock and waste cursorY is -1; on other slots it is the top index, which is
            // also -1 when the slot is empty.
            assertEquals(x == 0 || x == 12 ? -1 : canvas.juego[x].size() - 1, canvas.cursorY);
        }
        for (int i = order.length - 2; i >= 0; i--) {
            press(Canvas.LEFT);
            assertEquals(order[i], canvas.cursorX);
        }
    }

    @Test
    public void upAndDownWalkFaceUpCardsAndSwitchRows() {
        clear();
        // Column 4 holds a face-down king under two face-up cards. UP therefore stops at index 1
        // and then leaves for foundation 8. DOWN returns to the lowest face-up card, and DOWN from
        // the top card goes up to the foundation row.
        lay(4, hidden(13, 0), card(9, 2), card(8, 1));
        at(4, 2);
        press(Canvas.UP);
        assertEquals(1, canvas.cursorY);
        press(Canvas.UP);
        assertEquals(8, canvas.cursorX);
        assertEquals(-1, canvas.cursorY);
        press(Canvas.DOWN);
        assertEquals(4, canvas.cursorX);
        assertEquals(1, canvas.cursorY);
        press(Canvas.DOWN);
        assertEquals(2, canvas.cursorY);
        press(Canvas.DOWN);
        assertEquals(8, canvas.cursorX);
        // From the waste, UP goes to column 3 and back again; from the stock, DOWN goes to column
        // 1.
        at(12, -1);
        press(Canvas.UP);
        assertEquals(3, canvas.cursorX);
        press(Canvas.UP);
        assertEquals(12, canvas.cursorX);
        at(0, -1);
        press(Canvas.DOWN);
        assertEquals(1, canvas.cursorX);
    }

    @Test
    public void placeOnAColumnTakesTheOtherColourOneRankLower() {
        clear();
        lay(0, card(5, 0));
        lay(1, hidden(9, 1), card(7, 0), card(6, 3));
        lay(2, card(8, 2));
        lay(3, card(13, 3));
        lay(5, card(10, 0));
        // The top two cards of column 1 move together onto the 8, and the face-down 9 left behind
        // is turned face up.
        move(1, 1, 2, 0);
        assertEquals(3, canvas.juego[2].size());
        assertEquals(6, top(2).getNum());
        assertTrue(top(1).isVisible());
        assertEquals(1, canvas.juego[1].size());

        // A king is allowed onto the empty column 4, which is addressed with cursorY -1.
        move(3, 0, 4, -1);
        assertEquals(13, top(4).getNum());
        assertTrue(canvas.juego[3].isEmpty());

        // FIRE turns the lone 5 onto the waste. It then goes from slot 12 onto the 6, which
        // empties the stock and returns lugarEnMazo to -1.
        at(0, -1);
        press(Canvas.FIRE);
        move(12, -1, 2, 2);
        assertEquals(5, top(2).getNum());
        assertEquals(-1, canvas.lugarEnMazo);
        assertTrue(canvas.juego[0].isEmpty());

        // FIRE on an empty column selects nothing, whether cursorY is -1 or 0.
        at(3, -1);
        press(Canvas.FIRE);
        assertFalse(canvas.selected);
        at(3, 0);
        press(Canvas.FIRE);
        assertFalse(canvas.selected);
        // The 9 of palo 1 is refused on the 10 of palo 0, a pair that these rules treat as one
        // colour. It is then refused on the king because of its rank, and each refused place
        // clears selected.
        move(1, 0, 5, 0);
        assertFalse(canvas.selected);
        move(1, 0, 4, 0);
        assertEquals(1, canvas.juego[1].size());
        assertEquals(1, canvas.juego[4].size());
        assertEquals(1, canvas.juego[5].size());
    }

    @Test
    public void placeOnAFoundationBuildsOneSuitUpFromTheAce() {
        clear();
        // Column 1 ends in the ace with the 2 of the same palo beneath it, so the ace can start
        // foundation 11 and the 2 can follow.
        lay(1, card(2, 0), card(1, 0));
        lay(2, card(2, 1));
        lay(3, card(3, 0));
        move(1, 1, 11, -1);
        assertEquals(1, top(11).getNum());
        // The cursor follows the card onto the foundation, and DOWN from slot 11 goes to column 7.
        assertEquals(0, canvas.cursorY);
        press(Canvas.DOWN);
        assertEquals(7, canvas.cursorX);

        // The 2 of another palo and the 3 are both refused on the ace.
        move(2, 0, 11, 0);
        move(3, 0, 11, 0);
        assertEquals(1, canvas.juego[11].size());
        assertEquals(1, canvas.juego[2].size());
        assertEquals(1, canvas.juego[3].size());

        // The 2 of the ace's palo is accepted, and cursorY follows it to index 1.
        move(1, 0, 11, 0);
        assertEquals(2, canvas.juego[11].size());
        assertEquals(1, canvas.cursorY);
        assertTrue(canvas.juego[1].isEmpty());
    }

    @Test
    public void keyThreeSendsToTheFirstFoundationThatTakesTheCard() {
        clear();
        // Foundation 8 already holds the ace of palo 0, so the 3 of palo 0 fits no foundation and
        // stays put. The ace of palo 2 skips slot 8 and lands in slot 9.
        lay(8, card(1, 0));
        lay(0, card(2, 2));
        lay(1, hidden(5, 1), card(1, 2));
        lay(2, card(3, 0));
        at(2, 0);
        canvas.keyPressed(Canvas.KEY_NUM3);
        assertEquals(1, canvas.juego[8].size());
        at(1, 1);
        canvas.keyPressed(Canvas.KEY_NUM3);
        assertEquals(1, top(9).getNum());
        // Taking the ace turns up the hidden 5 and moves the cursor to index 0.
        assertTrue(top(1).isVisible());
        assertEquals(0, canvas.cursorY);

        // The 2 of palo 2 is turned from the stock and sent from the waste to slot 9 rather than
        // slot 8, which empties the stock.
        at(0, -1);
        press(Canvas.FIRE);
        at(12, -1);
        canvas.keyPressed(Canvas.KEY_NUM3);
        assertEquals(2, top(9).getNum());
        assertEquals(1, canvas.juego[8].size());
        assertEquals(-1, canvas.lugarEnMazo);
    }

    @Test
    public void starDealsANewGame() {
        Vector[] before = canvas.juego;
        // Moves the cursor and makes a selection first, so the star key can be seen to reset both,
        // along with a new juego array holding a fresh deal.
        press(Canvas.FIRE);
        press(Canvas.RIGHT);
        press(Canvas.FIRE);
        canvas.keyPressed(Canvas.KEY_STAR);
        assertNotSame(before, canvas.juego);
        assertEquals(24, canvas.juego[0].size());
        assertEquals(7, canvas.juego[7].size());
        assertEquals(0, canvas.cursorX);
        assertFalse(canvas.selected);
        assertEquals(-1, canvas.lugarEnMazo);
    }
}
