/*
 * Runs a Klondike-style solitaire game on a full-screen GameCanvas. newGame deals a shuffled deck
 * into thirteen Vector piles, keyPressed moves a cursor and cards between them, and paint redraws
 * the affected areas on the canvas's off-screen Graphics before flushing it. Pile 0 holds the
 * stock and its face-up discard, piles 1 to 7 are the tableau columns, 8 to 11 are the
 * foundations, and 12 is the same Vector as 0, used as the cursor position for the discard. Each
 * keyPressed call first copies the cursor and selection into cxp, cyp, sxp, syp and sp, so a
 * partial paint can redraw both the old and the new positions. The inner Carta class packs rank,
 * suit and face-up state into one int and draws itself with the shared g, card size and colours.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class MainCanvas extends GameCanvas  {

    /**
     * Number of cards turned from the stock onto the discard by one FIRE on the stock; keyPressed
     * advances lugarEnMazo by this much while at least this many cards remain.
     */
    public static final int SACAR = 3;

    /**
     * Suit values 0 to 3 are stored in bits 4 and 5 of Carta.carta; isRed treats the two suits
     * with bit 5 clear, CORAZON and DIAMANTE, as red.
     */
    public static final int CORAZON = 0;

    public static final int DIAMANTE = 1;

    public static final int PICA = 2;

    public static final int TREBOL = 3;

    /**
     * paint checks only SCREEN_GAME and SCREEN_HELP; for any other value it only flushes the
     * buffer.
     */
    public static final int SCREEN_GAME = 0;
    public static final int SCREEN_HELP = 1;
    public static final int SCREEN_ABOUT = 2;
    public static final int SCREEN_CREDITS = 3;

    /**
     * Ranks run from A = 1 to K = 13, so a rank fits in the four low bits of Carta.carta;
     * getStrNum prints these four as letters, and an empty tableau column accepts only K.
     */
    public static final int A = 1;
    public static final int J = 11;
    public static final int Q = 12;
    public static final int K = 13;

    int currentScreen = SCREEN_GAME;

    /**
     * Colours are 0xRRGGBB values passed to Graphics.setColor; colorFondo clears areas before they
     * are redrawn, and colorCarta fills the back of the stock.
     */
    int colorFondo = 0x5500;
    int colorCircle = 0x8800;
    int colorRojo = 0xff0000;
    int colorNegro = 0;
    int colorBlanco = 0xffffff;
    int colorGris = 0xaaaaaa;
    int colorCarta = 0x55;
    /**
     * Gap in pixels between cards and around the table edge, used in every x and y position.
     */
    int space = 2;
    int cardW, cardH;

    int mostrando = 2;      // cartas del descarte que se muestran, menos una
    int lugarEnMazo = -1; // carta superior del descarte, -1 = ninguna


    Random random;
    Font font;
    /**
     * When true, the next paint clears the screen, redraws every pile and resets it; otherwise
     * only the piles under the old and new cursor and selection are redrawn.
     */
    boolean paintAll = true;
    /**
     * selected means the card or run at selectedX, selectedY is picked up and waits for a second
     * FIRE on a target pile; sp holds the value selected had before the current key.
     */
    boolean selected = false;
    boolean sp = false;
    int selectedX, selectedY;
    /**
     * cursorX is a pile index from 0 to 12 and cursorY a card index in that pile, set to -1 on the
     * stock and discard.
     */
    int cursorX, cursorY;
    /**
     * Copies of selectedX, selectedY, cursorX and cursorY taken at the start of keyPressed, so
     * paint can also redraw the area that the cursor or selection just left.
     */
    int sxp, syp, cxp, cyp;

    /**
     * Off-screen buffer of the GameCanvas, fetched once; all drawing goes here and only reaches
     * the screen through flushGraphics in paint.
     */
    Graphics g;

    Image corazon, diamante, pica, trebol;

    /**
     * Thirteen piles indexed as described for cursorX; each holds Carta objects bottom first, so
     * lastElement is the top card.
     */
    Vector juego[];

    public MainCanvas() {
        // Passing false keeps key events delivered to keyPressed rather than suppressing them for
        // polling.
        super(false);
        setFullScreenMode(true);
        g = getGraphics();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        random = new Random();
        // Seven columns must fit across the screen: a 240-pixel width gives (238)/7 - 2 = 32 and a
        // height of 48, and 2 + 7*(32+2) = 240 fills the width exactly.
        cardW = (getWidth()-space)/7-space;
        cardH = (cardW*3)/2;

        try {
        corazon = Image.createImage("/corazon.png");
        diamante = Image.createImage("/diamante.png");
        pica = Image.createImage("/pica.png");
        trebol = Image.createImage("/trebol.png");

        // Suit images are resized to half a card so they fit below the rank text inside
        // Carta.draw.
        corazon = scale(corazon, cardW/2, cardH/2);
        diamante = scale(diamante, cardW/2, cardH/2);
        pica = scale(pica, cardW/2, cardH/2);
        trebol = scale(trebol, cardW/2, cardH/2);
        } catch(Exception e) {

        }

        newGame();
    }

    /**
     * Resets the cursor, selection and discard state, then deals a fresh shuffled deck and paints
     * the whole table; it runs from the constructor and again on KEY_STAR.
     */
    public void newGame() {
        juego = new Vector[13];
        Vector m = new Vector();
        selectedX = 0;
        selectedY = 0;
        cursorX = 0;
        cursorY = 0;
        mostrando = 2;
        lugarEnMazo = -1;
        paintAll = true;
        selected = false;
        sp = false;

        int i;
        for (i=0; i<12; i++) {
            juego[i] = new Vector();
        }

        // The discard cursor position reads and removes cards from the stock Vector itself, so
        // moves from pile 12 change pile 0 too.
        juego[12] = juego[0];

        // Builds the 52 cards, ranks 1 to 13 for each suit 0 to 3, all face up as the Carta
        // constructor leaves them.
        for (i=0; i<4; i++) {
            for (int j=1; j<14; j++) {
                m.addElement(new Carta(j,i));
            }
        }

        int k=0;

        // Column i gets i-1 face-down cards and then one face-up card, 1+2+...+7 = 28 in all; each
        // card is taken from a random index of m and removed, which shuffles without repeats.
        for (i=1; i<8; i++) {
            for (int j=0; j<i-1;j++) {
                k = nextInt(m.size());
                Carta carta = (Carta)m.elementAt(k);
                carta.setVisible(false);
                juego[i].addElement(carta);
                m.removeElementAt(k);
            }
            k = nextInt(m.size());
            juego[i].addElement(m.elementAt(k));
            m.removeElementAt(k);
        }

        // The remaining 24 cards go to the stock in random order, face up, since the stock only
        // ever shows them through the discard fan.
        while (!m.isEmpty()) {
            k = nextInt(m.size());
            juego[0].addElement(m.elementAt(k));
            m.removeElementAt(k);
        }

        paintAll = true;
        paint();
    }

    /**
     * Maps the low 24 bits of a random int onto 0 to j-1 by scaling: for i = 8388608 (half of
     * 16777216) and j = 52 the result is 26. The product stays below 2^31 for any j up to 128,
     * which covers the deck size of 52.
     */
    public int nextInt(int j) {
        int i;
        i = random.nextInt() & 0xffffff;
        i = (i*j)/16777216;
        return i;
    }

    /**
     * Draws the game screen on g and flushes it; which piles are redrawn depends on paintAll and
     * on the old and new cursor and selection positions.
     */
    public void paint() {
        if (currentScreen == SCREEN_GAME) {
            g.setFont(font);
            if (paintAll) {
                g.setColor(colorFondo);
                g.fillRect(0, 0, getWidth(), getHeight());
                paintMazo();
                for (int i=1; i<8; i++)
                    paintRow(i);
                paintLlegadas();
                paintAll = false;
            } else {
                // The stock and discard share one area, so a cursor on 0 or 12, now or before the
                // key, redraws that whole area.
                if (cursorX == 12 || cursorX == 0 || cxp == 0 || cxp == 12) {
                    paintMazo();
                }
                if (cursorX > 0 && cursorX < 8)
                    paintRow(cursorX);
                if (cxp > 0 && cxp < 8)
                    paintRow(cxp);
                if ((cursorX < 12 && cursorX > 7) ||
                    (cxp < 12 && cxp > 7))
                    paintLlegadas();

                // The selection highlight is redrawn only when the selected flag changed during
                // the key, at both the old and new selected piles.
                if (sp != selected) {
                    if (selectedX == 12 || selectedX == 0 || sxp == 0 || sxp == 12) {
                        paintMazo();
                    }
                    if (selectedX > 0 && selectedX < 8)
                        paintRow(selectedX);
                    if (sxp > 0 && sxp < 8)
                        paintRow(sxp);
                    if ((selectedX < 12 && selectedX > 7) ||
                        (sxp < 12 && sxp > 7))
                        paintLlegadas();
                }
            }
        } else if (currentScreen == SCREEN_HELP) {
            paintAll = true; // force a repaint when return to game screen
            g.setColor(colorNegro);

        }
        flushGraphics();
    }

    /**
     * Draws the stock, its cursor outline and the face-up discard fan in the top-left area,
     * covering three card widths.
     */
    public void paintMazo() {
        int pm = 0;
        g.setColor(colorFondo);
        g.fillRect(space, space, 3*(cardW+space)+1, cardH+1); // m+d+sacar

        /////////////// pintar espacio para sacar
        g.setColor(colorNegro);
        // The card back is shown only while cards remain past the discard top: with 24 stock cards
        // it disappears once lugarEnMazo reaches 23.
        if (lugarEnMazo < juego[0].size()-1) {
            g.setColor(colorBlanco);
            g.fillRoundRect(space, space, cardW, cardH, 4, 8);

            g.setColor(colorCarta);
            g.fillRoundRect(space+3, space+3, cardW-5, cardH-5, 4, 8);
        }

        if (cursorX == 0) {
            g.setColor(colorRojo);
        } else g.setColor(colorNegro);

        g.drawRoundRect(space, space, cardW, cardH, 4, 8);
        ///////////////////

        if (lugarEnMazo > -1) {
            // Draws the top mostrando+1 discard cards left to right ending at lugarEnMazo; only
            // that top card takes the cursor or selection highlight.
            if (mostrando <= lugarEnMazo) {
                int j = 0;
                for (int i=lugarEnMazo-mostrando; i<=lugarEnMazo; i++) {
                    Carta carta = (Carta)juego[0].elementAt(i);
                    if (cursorX == 12) {
                        if (lugarEnMazo == i) pm = 1;
                    }
                    if (selectedX == 12) {
                        if (lugarEnMazo == i)
                            if (selected) pm |= 2;
                    }
                    // Fanned cards overlap by two thirds: with cardW = 32 and space = 2 they start
                    // at x = 36, 47 and 58.
                    carta.draw(cardW + 2*space + (cardW/3 + 1)*j,space, pm);
                    pm = 0;
                    j++;
                }
            }
        } else {
                // With no discard shown, an empty outline marks where the discard goes, red when
                // the cursor is on it.
                if (cursorX == 12) {
                    g.setColor(colorRojo);
                } else g.setColor(colorNegro);

                g.drawRoundRect(cardW + 2*space, space, cardW, cardH, 4, 8);
        }
    }

    /**
     * Redraws one tableau column from just below the top row down to the bottom of the screen;
     * indices outside 1 to 7 are ignored.
     */
    public void paintRow(int which) {
        if (which <= 0)
            return;
        if (which >= 8)
            return;

        int x = space + (cardW+space)*(which-1);
        int y = cardH + 2*space;
        int pm = 0;
        g.setColor(colorFondo);
        // Clearing the full strip removes cards that were moved away, since the column may now be
        // shorter.
        g.fillRect(x,y,cardW+1, getHeight()-y); // tablero

        if (juego[which].isEmpty()) {
                if (cursorX == which) {
                    g.setColor(colorRojo);
                } else g.setColor(colorNegro);
                g.drawRoundRect(x, y,
                                cardW, cardH,
                                4, 8);
        } else {
            int k = juego[which].size();
            for (int j=0; j<k; j++) {
                Carta carta = (Carta) juego[which].elementAt(j);
                // Face-down cards are drawn as thin strips 4 pixels apart, so only their top edges
                // show under later cards.
                if (!carta.isVisible()) {
                    g.setColor(colorBlanco);
                    g.fillRoundRect(x, y, cardW, cardH/3, 4, 8); // (0,0) x,y
                    g.setColor(colorNegro);
                    g.drawRoundRect(x, y, cardW, cardH/3, 4, 8); // (0,0) x,y
                    y += 4;
                } else {
                    // Bit 1 of pm marks the cursor card and bit 2 the selected card; Carta.draw
                    // reads both.
                    if (cursorX == which) {
                        if (cursorY == j) pm = 1;
                    }
                    if (selectedX == which) {
                        if (selectedY == j)
                        if (selected) pm |= 2;
                    }
                    // Face-up cards step down by one font height, enough to show the rank text of
                    // each card under the next.
                    carta.draw(x,y, pm);
                    pm = 0;
                    y+=font.getHeight();
                }
            }
        }
    }

    /**
     * Draws the four foundations in a row to the right of the stock area, showing only the top
     * card of each.
     */
    public void paintLlegadas() {
        int pm = 0;
        // Starts one pixel past three card slots, which places foundations 8 to 11 above columns 4
        // to 7; the UP and DOWN keys rely on that pairing.
        int x = 3*(cardW+space) + space + 1;

        g.setColor(colorFondo);
        g.fillRect(x,space,4*(cardW+space)+1, cardH+1); // llegadas

        for (int i=8; i<12; i++) {
            if (juego[i].isEmpty()) {
                if (cursorX == i) {
                    g.setColor(colorRojo);
                } else g.setColor(colorNegro);
                g.drawRoundRect(x, space, cardW - 1, cardH, 4, 8);
            } else {
                if (cursorX == i) pm = 1;
                if (selectedX == i)
                    if (selected) pm |= 2;

                Carta carta = (Carta) juego[i].lastElement();
                carta.draw(x, space, pm);

                pm = 0;
            }

            x += cardW + space;
        }    
    }


    /**
     * Handles one key: FIRE turns the stock, selects, or drops a selection; arrows move the cursor
     * round the piles; KEY_STAR deals again; KEY_NUM3 sends a card to a foundation. It ends with a
     * paint that uses the saved previous positions.
     */
    protected void keyPressed(int keyCode) {
        int ga = getGameAction(keyCode);

        cxp = cursorX;
        cyp = cursorY;
        sxp = selectedX;
        syp = selectedY;
        sp = selected;

        Carta carta=null, carta2=null;

    	if (ga == Canvas.FIRE) {
    	    // Turning the stock, with 24 cards: lugarEnMazo goes -1, 2, 5 ... 20, 23 with three
    	    // cards shown, and the next FIRE resets both values to -1 so the stock starts over.
    	    // With 22 cards and lugarEnMazo 20, only one card remains, so lugarEnMazo becomes 21
    	    // and mostrando 0.
    	    if ((cursorX == 0) && !selected) {
    	        // sacar
                if (lugarEnMazo < juego[0].size()-SACAR) {
                    lugarEnMazo += SACAR;
                    mostrando = 2;
                } else if (lugarEnMazo < juego[0].size()-1){
                    int aux = (juego[0].size()-lugarEnMazo - 1);
                    lugarEnMazo += aux;
                    mostrando = aux-1;
                } else {
                    lugarEnMazo = -1;
                    mostrando = -1;
                }
            } else if (cursorX != 0 && !selected) { // seleccionar
    	        selectedX = cursorX;
    	        selectedY = cursorY;
    	        // On the discard the selected card is always the top one at lugarEnMazo, not the
    	        // cursor row.
    	        if (selectedX == 12) selectedY = lugarEnMazo;
    	        // An empty slot holds no card to select.
    	        selected = selectedY >= 0 && selectedY < juego[selectedX].size();
            } else if (selected) {
                // A second FIRE on the selected pile does nothing but clear the selection.
                if (cursorX != selectedX) {
                    if (cursorX > 0 && cursorX < 8) {
                        // On a tableau column the selected card must be of the other colour and
                        // one rank lower than the top card, as a red 6 on a black 7.
                        carta = (Carta) juego[selectedX].elementAt(selectedY);
                        if (!juego[cursorX].isEmpty()) {
                            carta2 = (Carta) juego[cursorX].lastElement();
                            if (carta.isRed() != carta2.isRed()) {
                                if (carta2.getNum() == carta.getNum() + 1) {
                                    // Only the single top discard card moves, and lugarEnMazo
                                    // steps back to the card below it; removeElement finds the
                                    // card by identity, as Carta does not override equals.
                                    if (selectedX == 12) {
                                        juego[selectedX].removeElement(carta);
                                        juego[cursorX].addElement(carta);
                                        lugarEnMazo--;
                                        if (mostrando > 0) mostrando--;
                                    } else {
                                        // Removing the card at selectedY shifts the next one into
                                        // that index, so the loop moves the whole run from
                                        // selectedY up, keeping its order.
                                        while (juego[selectedX].size()>selectedY) {
                                            carta = (Carta)juego[selectedX].elementAt(selectedY);
                                            juego[selectedX].removeElement(carta);
                                            juego[cursorX].addElement(carta);
                                        }
                                        // The card left on top of the source pile is turned face
                                        // up, so a column never ends on a face-down card after a
                                        // move.
                                        if (juego[selectedX].size()>0) {
                                            carta = (Carta)juego[selectedX].lastElement();
                                            carta.setVisible(true);
                                        }
                                    }
                                } 
                            }
                        } else if (carta.getNum() == K) {
                            // An empty column accepts only a king, moved the same way as above,
                            // alone from the discard or with the cards on it from a column.
                            if (selectedX == 12) {
                                juego[selectedX].removeElement(carta);
                                juego[cursorX].addElement(carta);
                                lugarEnMazo--;
                                if (mostrando > 0) mostrando--;
                            } else {
                                while (juego[selectedX].size()>selectedY) {
                                    carta = (Carta)juego[selectedX].elementAt(selectedY);
                                    juego[selectedX].removeElement(carta);
                                    juego[cursorX].addElement(carta);
                                }
                                if (juego[selectedX].size()>0) {
                                    carta = (Carta)juego[selectedX].lastElement();
                                    carta.setVisible(true);
                                }
                            }
                        }
                    } else if (cursorX > 7 && cursorX < 12) {
                        // A foundation takes only the top card of a column, whatever row was
                        // selected; from the discard it takes the card at lugarEnMazo.
                        if (selectedX != 12) {
                            carta = (Carta)juego[selectedX].lastElement();
                        } else {
                            carta = (Carta)juego[selectedX].elementAt(selectedY);
                        }
                        
                        // The rank must be one more than the foundation's size: an ace goes on an
                        // empty foundation, and a 4 on one holding three cards, which must also
                        // match its suit.
                        if (carta.getNum()-1==juego[cursorX].size()) {                            
                            if (juego[cursorX].size() > 0) {
                                carta2 = (Carta) juego[cursorX].lastElement();
                                                                
                                if (carta.getPalo() == carta2.getPalo()) {
                                    juego[selectedX].removeElement(carta);
                                    juego[cursorX].addElement(carta);
                                    if (selectedX == 12) {
                                        lugarEnMazo--;
                                        if (mostrando > 0) mostrando--;
                                    }

                                    if (juego[selectedX].size()>0) {
                                        carta = (Carta)juego[selectedX].lastElement();
                                        carta.setVisible(true);
                                    }
                                    // The cursor row follows the foundation's new top card.
                                    cursorY++;
                                }
                            } else {
                                juego[selectedX].removeElement(carta);
                                juego[cursorX].addElement(carta);
                                if (selectedX == 12) {
                                    lugarEnMazo--;
                                    if (mostrando > 0) mostrando--;
                                }
                                if (juego[selectedX].size()>0) {
                                   carta = (Carta)juego[selectedX].lastElement();
                                   if (!carta.isVisible())
                                       carta.setVisible(true);
                                }
                                cursorY++;
                            } 
                         }
                    }
                }
                // The selection is cleared after any second FIRE, whether or not a move was made.
                selected = false;            
            }
        }
        if (ga == Canvas.LEFT) {
            // LEFT and RIGHT walk one ring: stock 0, discard 12, foundations 8 to 11, columns 1 to
            // 7, then back to 0, landing on the top card of each pile.
            switch (cursorX) {
                case 0: cursorX = 7; cursorY = juego[cursorX].size()-1; break;
                case 1: cursorX = 11; cursorY = juego[cursorX].size()-1; break;
                case 8: cursorX = 12; cursorY = -1; break;
                case 12: cursorX = 0; cursorY = -1; break;
                default:
                    cursorX--;
                    cursorY = juego[cursorX].size()-1;
            }
        }
        if (ga == Canvas.RIGHT) {
            switch (cursorX) {
                case 0: cursorX = 12; cursorY = -1; break;
                case 7: cursorX = 0; cursorY = -1; break;
                case 11: cursorX = 1; cursorY = juego[cursorX].size()-1; break;
                case 12: cursorX = 8; cursorY = juego[cursorX].size()-1; break;
                default:
                    cursorX++;
                    cursorY = juego[cursorX].size()-1;
            }
        }
    	if (ga == Canvas.UP) {
            // UP moves to the card above while it is face up; otherwise it jumps to the pile above
            // or below, columns 4 to 7 pairing with foundations 8 to 11, columns 2 and 3 with the
            // discard, column 1 with the stock.
            if (cursorY > 0) carta = (Carta) juego[cursorX].elementAt(cursorY-1);
            if ((carta==null) || !carta.isVisible() || cursorX>=8) {
                switch (cursorX) {
                    case 0: cursorX = 1; cursorY = juego[cursorX].size()-1; break;
                    case 1: cursorX = 0; cursorY = -1; break;
                    case 2:
                    case 3:
                        cursorX = 12; cursorY = -1; break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        cursorX += 4;
                        cursorY = juego[cursorX].size()-1;
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        cursorX -= 4;
                        cursorY = juego[cursorX].size()-1;
                        break;
                    case 12:
                        // When three discard cards are fanned the top one lies over column 3,
                        // otherwise over column 2.
                        if (mostrando == 2) cursorX = 3; else cursorX = 2;
                        cursorY = juego[cursorX].size()-1;
                        break;
                }
            } else cursorY--;
    	}
    	if (ga == Canvas.DOWN) {
            // DOWN moves to the card below when there is one; otherwise it jumps, and on entering
            // a column from above lands on its first face-up card.
            if (cursorX < 12 && cursorX > 0 && cursorY < juego[cursorX].size()-1) {
                cursorY++;
            } else {
                switch (cursorX) {
                case 0:
                    // The skip loop ends only at a face-up card, which moves keep on top of each
                    // non-empty column by turning the new top card face up.
                    cursorX = 1; cursorY = 0;
                    if (!juego[cursorX].isEmpty()) {
                        while (!((Carta)juego[cursorX].elementAt(cursorY)).isVisible()) cursorY++;
                    }
                    break;
                case 1: cursorX = 0; cursorY = -1; break;
                case 2:
                case 3:
                    cursorX = 12; cursorY = -1; break;
                case 4:
                case 5:
                case 6:
                case 7:
                    cursorX += 4;
                    cursorY = juego[cursorX].size()-1;
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                    cursorX -= 4;
                    cursorY = 0;
                    if (!juego[cursorX].isEmpty()) {
                        while (!((Carta)juego[cursorX].elementAt(cursorY)).isVisible()) cursorY++;
                    }
                    break;
                case 12:
                    if (mostrando == 2) cursorX = 3; else cursorX = 2;
                    cursorY = 0;
                    if (!juego[cursorX].isEmpty()) {
                        while (!((Carta)juego[cursorX].elementAt(cursorY)).isVisible()) cursorY++;
                    }
                    break;
                default: System.out.println("error001");
                }
            }
    	}


    	if (keyCode == KEY_STAR)
    	    newGame();

        if (keyCode == KEY_NUM3) {  // mandar la carta a su lugar en las llegadas
            if (cursorX > 0 && cursorX < 8)
                if (!juego[cursorX].isEmpty())
                    carta = (Carta)juego[cursorX].lastElement();

            // On the discard the candidate is the top discard card; other cursor positions leave
            // carta null and nothing moves.
            if (cursorX == 12 && lugarEnMazo > -1)
                carta = (Carta)juego[cursorX].elementAt(lugarEnMazo);

            // The card goes to the first foundation, from 8 to 11, whose size is its rank minus
            // one: an ace to the first empty one, anything else only on a matching suit.
            if (carta != null) {
                for (int i=8; i<12; i++) {
                    if (carta.getNum()-1 == juego[i].size()) {
                        if (juego[i].size() <= 0) {
                            juego[cursorX].removeElement(carta);
                            juego[i].addElement(carta);
                            if (cursorX == 12) {
                                lugarEnMazo--;
                                if (mostrando > 0) mostrando--;
                            } else {
                                if (juego[cursorX].size()>0) {
                                    carta = (Carta)juego[cursorX].lastElement();
                                    carta.setVisible(true);
                                    // The cursor moves up to the column's new top card.
                                    cursorY--;
                                }
                            }
                            break;
                        } else {
                            carta2 = (Carta) juego[i].lastElement();

                            if (carta.getPalo() == carta2.getPalo()) {
                                juego[cursorX].removeElement(carta);
                                juego[i].addElement(carta);
                                if (cursorX == 12) {
                                    lugarEnMazo--;
                                    if (mostrando > 0) mostrando--;
                                } else {
                                    if (juego[cursorX].size()>0) {
                                       carta = (Carta)juego[cursorX].lastElement();
                                       if (!carta.isVisible())
                                           carta.setVisible(true);
                                       cursorY--;
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
                paintLlegadas();
            }
        }
        paint();
    }

    /**
     * Nearest-neighbour resize of an ARGB image, alpha kept: target pixel (x, y) copies source
     * pixel (x*srcw/width, y*srch/height), so halving a 20-pixel width copies every second column,
     * x = 3 reading 6.
     */
    public static Image scale(Image src, int width, int height) {
        int srcw = src.getWidth();
        int srch = src.getHeight();
        int[] buf = new int[srcw * srch];
        src.getRGB(buf, 0, srcw, 0, 0, srcw, srch);

        int[] buf2 = new int[width * height];
        for (int y = 0; y < height; y++) { int c1 = y * width; int c2 = (y * srch / height) * srcw;
            for (int x = 0; x < width; x++) buf2[c1 + x] = buf[c2 + (x * srcw / width)];
        }

        return Image.createRGBImage(buf2, width, height, true);
    }
    /**
     * Holds one card in a single int: rank in bits 0 to 3, suit in bits 4 and 5, face-up in bit 6.
     * A face-up queen of PICA is 12 + 2*16 + 64 = 108.
     */
    class Carta {
        int carta;

        public Carta(int n, int p) {
            setNum(n);
            setPalo(p);
            setVisible(true);
        }

        public void setNum(int n) {
            // The mask clears the old rank before the new one is ORed in, so n must stay within 0
            // to 15 or it spills into the suit bits.
            carta = (carta&0x7ffffff0) | n;
        }

        public void setPalo(int p) {
            // Multiplying by 16 moves the suit into bits 4 and 5, which the mask clears first; p
            // must stay within 0 to 3.
            carta = (carta&0x7fffffcf) | (p*16);
        }

        public void setVisible(boolean vis) {
            if (vis) {
                carta = carta | 0x40;
            } else {
                carta = carta & 0x7fffffbf;
            }
        }

        public int getNum() {
            return (carta & 0x0f);
        }

        public int getPalo() {
            return ((carta & 0x30)/16);
        }

        public boolean isVisible() {
            return ((carta&0x40) == 0x40);
        }

        public String getStrNum() {
            int n = getNum();
            switch (n) {
                case A: return "A";
                case J: return "J";
                case Q: return "Q";
                case K: return "K";
            }
            return String.valueOf(n);
        }

        public String getStrPal() {
            switch (getPalo()) {
                case CORAZON: return "\u2665";
                case DIAMANTE: return "\u2666";
                case PICA: return "\u2660";
            }
            // Any suit value other than CORAZON, DIAMANTE or PICA falls through to the club, which
            // covers TREBOL.
            return "\u2663";
        }

        public String getString() {
            return getStrNum() + getStrPal();
        }

        public boolean isRed() {
            // Bit 5 is set only for suits 2 and 3, so CORAZON and DIAMANTE count as red and PICA
            // and TREBOL as black.
            return ((carta & 0x20)!=0x20);
        }

        /**
         * Draws the card face with its top-left corner at x, y: grey when paintMode bit 2 is set,
         * otherwise white, rank text and suit image in the suit colour, and a red outline for bit
         * 1.
         */
        public void draw(int x, int y, int paintMode) {
            int col;
            col = g.getColor();

            // Translating lets the drawing below use coordinates relative to the card's corner.
            g.translate(x,y);
            if ((paintMode & 2) == 2) {
                g.setColor(colorGris);
            } else {
                g.setColor(colorBlanco);
            }
            g.fillRoundRect(0, 0, cardW, cardH, 4, 8); // (0,0) x,y

            if (isRed())
                g.setColor(colorRojo);
            else
                g.setColor(colorNegro);

            g.drawString(getStrNum(), 2, 2, Graphics.TOP|Graphics.LEFT);

            if (getPalo() == CORAZON) {
                g.drawImage(corazon, 2, 2+font.getHeight(), Graphics.TOP|Graphics.LEFT);
            } else if (getPalo() == DIAMANTE) {
                g.drawImage(diamante, 2, 2+font.getHeight(), Graphics.TOP|Graphics.LEFT);
            } else if (getPalo() == TREBOL) {
                g.drawImage(trebol, 2, 2+font.getHeight(), Graphics.TOP|Graphics.LEFT);
            } else if (getPalo() == PICA) {
                g.drawImage(pica, 2, 2+font.getHeight(), Graphics.TOP|Graphics.LEFT);
            }

            if ((paintMode & 1) == 1) {
                g.setColor(colorRojo);
            } else {
                g.setColor(colorNegro);
            }

            g.drawRoundRect(0, 0, cardW, cardH, 4, 8); // (0,0) x,y

            // The colour and translation are restored so the callers' later drawing on the shared
            // g is not shifted or recoloured.
            g.setColor(col);
            g.translate(-x,-y);
        }
    }
}
