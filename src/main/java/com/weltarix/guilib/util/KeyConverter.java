package com.weltarix.guilib.util;

import static java.awt.event.KeyEvent.*;

import java.awt.event.KeyEvent;
import java.util.HashMap;

/**
 * Handle the convertion between Java keycode, keychar, keysym and win32 keycode. 
 *
 */
public class KeyConverter
{
    /**
     * Lookup tables, each built lazily by its getter on first use and then kept for the life of
     * the shared instance.
     */
    HashMap<Integer,Integer> keysymMap2Code = null;
    HashMap<Integer,Integer> keycodeMap2Sym = null;
    HashMap<Integer,Integer> win32keyMap2Code = null;
    /**
     * Shared instance created by getInstance; the public static entry points reach the tables only
     * through it.
     */
    static KeyConverter converter = null;

    /**
     * This method returns the java keycode from X11 KEYSYM
     * @param inKeysym is an X11 KEYSYM value 
     * @return java keycode if found, else 0
     */
    public static synchronized int getKeyCodeFromKeysym(int inKeysym) {
        // 0 is returned for an unknown keysym, which equals KeyEvent.VK_UNDEFINED; no value stored
        // in the keysym table is 0, so 0 always means not found.
        int res = 0;
        // The method is static synchronized, so creating the instance and filling the table cannot
        // race with the other static entry points.
        HashMap<Integer,Integer> keysymMap2Code = KeyConverter.getInstance().getKeysymMap2Code();
        if (keysymMap2Code.containsKey(inKeysym)) {
            res = keysymMap2Code.get(inKeysym);
        }
        return res;
    }
    
    /**
     * This method returns the java keycode from Window virtual key code 
     * @param inWin32keyCode is a win32 virtual key code 
     * @return java keycode if found, else 0
     */
    public static synchronized int getKeyCodeFromWin32VKey(int inWin32keyCode) {
        // Same lookup against the Windows virtual-key table; an unknown code gives 0.
        int res = 0;
        HashMap<Integer,Integer> win32keyMap2Code = KeyConverter.getInstance().getWin32keyMap2Code();
        if (win32keyMap2Code.containsKey(inWin32keyCode)) {
            res = win32keyMap2Code.get(inWin32keyCode);
        }
        return res;
    }
    
    /**
     * This method returns the X11 keysym from a java KeyEvent
     * @param inEvent is a java keyEvent 
     * @return X11 keysym
     */
    public static synchronized int getKeySym(KeyEvent inEvent)
    {
        KeyConverter ke = KeyConverter.getInstance();
        // Modifiers and non-character keys are resolved from the key code first; 0xffffff is the
        // marker for no keysym and is also what the method returns for keys it cannot map.
        int res = ke.getSpecialSym(inEvent);
        // Past this branch the result is a value 0-255, a value in 0xff00-0xffff or 0x20a0-0x20af,
        // or 0xffffff for anything else; char 127 becomes 0xffff.
        if (res == 0xffffff) {
            //no special symbol, use the key char
            res = inEvent.getKeyChar();
            // Events that carry no character fall back to the Java key code; for letters that is
            // the upper-case ASCII value, e.g. VK_A is 65.
            if (res == java.awt.event.KeyEvent.CHAR_UNDEFINED) {
                res = inEvent.getKeyCode();
            }
            // Values 0-31 are shifted by 96, so Ctrl+C, which delivers char 3, gives 99, the
            // lower-case 'c'. Tab, Enter and Backspace are normally caught earlier by their key
            // codes in the key-code table, so they do not reach this shift.
            if (res < 32) {
                //control character, map back to the lower case letter
                res += 96;
            }else if (res == 127) {
                //delete
                res = 0xffff;
            }else if (res > 255 && (res < 0xff00 || res > 0xffff) && (res < 0x20a0 || res > 0x20af) ){
                //invalid key;
                res = 0xffffff;
            }
        }
        return res;
    }

    /**
     * Creation is not synchronized here; it is guarded only when reached through the static
     * synchronized methods above.
     */
    static KeyConverter getInstance() {
        if (converter == null) {
            converter = new KeyConverter();
        }
        return converter;
    }

    /**
     * Built on first call and returned as the same map afterwards, so any change a caller makes is
     * seen by every later lookup.
     */
    HashMap<Integer,Integer> getKeysymMap2Code() {
        if (keysymMap2Code == null){
            keysymMap2Code = new HashMap<Integer, Integer>(100);
            initKeysymMap2Code(keysymMap2Code);
        }

        return keysymMap2Code;
    }

    HashMap<Integer,Integer> getKeycodeMap2Sym() {
        if (keycodeMap2Sym == null){
            keycodeMap2Sym = new HashMap<Integer, Integer>(100);
            initKeycodeMap2Sym(keycodeMap2Sym);
        }

        return keycodeMap2Sym;
    }

    HashMap<Integer,Integer> getWin32keyMap2Code() {
        if (win32keyMap2Code == null) {
            win32keyMap2Code = new HashMap<Integer, Integer>(100);
            initWin32keyMap2Code(win32keyMap2Code);
        }

        return win32keyMap2Code;
    }

    /**
     * Returns the X11 keysym for keys identified by key code alone: modifiers by their left or
     * right location, then the key-code table. Returns 0xffffff when neither applies. Any location
     * other than KEY_LOCATION_RIGHT yields the left keysym.
     */
    int getSpecialSym(KeyEvent ev) {
        int keySym = 0xffffff;
        int keyCode = ev.getKeyCode();
        int keyLoc = ev.getKeyLocation();
        switch (keyCode) {
            case java.awt.event.KeyEvent.VK_SHIFT:
                if (keyLoc == java.awt.event.KeyEvent.KEY_LOCATION_RIGHT) {
                    keySym = 0xffe2; //right shift
                }else {
                    keySym = 0xffe1; //left shift
                }
                break;
            case java.awt.event.KeyEvent.VK_CONTROL:
                if (keyLoc == java.awt.event.KeyEvent.KEY_LOCATION_RIGHT) {
                    keySym = 0xffe4; // right control
                }else {
                    keySym = 0xffe3; //left control
                }
                break;
            case java.awt.event.KeyEvent.VK_ALT:
                if (keyLoc == java.awt.event.KeyEvent.KEY_LOCATION_RIGHT) {
                    keySym = 0xffea; // right alt
                }else {
                    keySym = 0xffe9; // alt
                }
                break;
            case java.awt.event.KeyEvent.VK_META:
                if (keyLoc == java.awt.event.KeyEvent.KEY_LOCATION_RIGHT) {
                    keySym = 0xffe8; // right meta
                }else {
                    keySym = 0xffe7; // left meta
                }
                break;
            case java.awt.event.KeyEvent.VK_WINDOWS:
                if (keyLoc == java.awt.event.KeyEvent.KEY_LOCATION_RIGHT) {
                    keySym = 0xffec; // right super
                }else {
                    keySym = 0xffeb; // left super
                }
                break;
            default:
                break;
        }
        
        // Reached only for non-modifier keys, so the modifier codes need no entries in the
        // key-code table.
        if (keySym == 0xffffff) {
            //might be a keycode we can not get char from.
            HashMap<Integer,Integer> keysymMap2Code = this.getKeycodeMap2Sym();
            if (keysymMap2Code.containsKey(ev.getKeyCode())) {
                keySym = keysymMap2Code.get(keyCode);
            }
        }
        return keySym;
    }


    /**
     * Java key code to X11 keysym, for keys whose character is missing or unusable. A null map
     * makes the call a no-op.
     */
    void initKeycodeMap2Sym(HashMap<Integer,Integer> c2s) {
        if (c2s == null) {
            return;
        }
        c2s.put(8, 65288); //backspace
        c2s.put(9, 65289); //tab
        c2s.put(java.awt.event.KeyEvent.VK_CLEAR, 65291);//clear
        c2s.put(java.awt.event.KeyEvent.VK_ENTER, 65293);
        c2s.put(java.awt.event.KeyEvent.VK_PAUSE, 65299);
        c2s.put(java.awt.event.KeyEvent.VK_SCROLL_LOCK, 65300);
        c2s.put(java.awt.event.KeyEvent.VK_ESCAPE, 65307);
        c2s.put(java.awt.event.KeyEvent.VK_DELETE,  65535);
        c2s.put(java.awt.event.KeyEvent.VK_CAPS_LOCK, 65509);
        c2s.put(java.awt.event.KeyEvent.VK_CONTEXT_MENU, 65383);
        c2s.put(java.awt.event.KeyEvent.VK_HOME, 65360);
        c2s.put(java.awt.event.KeyEvent.VK_LEFT, 65361);
        c2s.put(java.awt.event.KeyEvent.VK_RIGHT, 65363);
        c2s.put(java.awt.event.KeyEvent.VK_UP, 65362);
        c2s.put(java.awt.event.KeyEvent.VK_DOWN, 65364);
        c2s.put(java.awt.event.KeyEvent.VK_PAGE_UP, 65365);
        c2s.put(java.awt.event.KeyEvent.VK_PAGE_DOWN, 65366);
        c2s.put(java.awt.event.KeyEvent.VK_END, 65367);
        c2s.put(65368, 65368);
        c2s.put(java.awt.event.KeyEvent.VK_PRINTSCREEN, 65377);
        c2s.put(java.awt.event.KeyEvent.VK_INSERT, 65379);
        c2s.put(java.awt.event.KeyEvent.VK_HELP, 65386);
        c2s.put(java.awt.event.KeyEvent.VK_CANCEL, 65387);
        c2s.put(java.awt.event.KeyEvent.VK_NUM_LOCK, 65407);
        c2s.put(112, 65470);  //f1
        c2s.put(113, 65471);  //f2
        c2s.put(114, 65472);  //f3
        c2s.put(115, 65473);  //f4
        c2s.put(116, 65474);  //f5
        c2s.put(117, 65475);  //f6
        c2s.put(118, 65476);  //f7
        c2s.put(119, 65477);  //f8
        c2s.put(120, 65478);  //f9
        c2s.put(121, 65479);  //f10
        c2s.put(122, 65480);  //f11
        c2s.put(123, 65481);  //f12

        // Java's VK_F13 to VK_F24 are 0xF000 to 0xF00B, hence the keys starting at 61440.
        c2s.put(61440, 65482); //f13
        c2s.put(61441, 65483); //f14
        c2s.put(61442, 65484); //f15
        c2s.put(61443, 65485); //f16
        c2s.put(61444, 65486); //f17
        c2s.put(61445, 65487); //f18
        c2s.put(61446, 65488); //f19
        c2s.put(61447, 65489); //f20
        c2s.put(61448, 65490); //f21
        c2s.put(61449, 65491); //f22
        c2s.put(61450, 65492); //f23
        c2s.put(61451, 65493); //f24
        c2s.put(java.awt.event.KeyEvent.VK_MULTIPLY, 65450); // *
        c2s.put(java.awt.event.KeyEvent.VK_ADD, 65451); // +
        c2s.put(java.awt.event.KeyEvent.VK_SEPARATOR, 65452); // , separator
        c2s.put(java.awt.event.KeyEvent.VK_SUBTRACT, 65453); // -
        // Keypad decimal and digits map to the plain character keysyms, not the keypad keysyms
        // used in the reverse table. For example, key code 96 gives 48, and 48 maps back to VK_0,
        // not VK_NUMPAD0.
        c2s.put(java.awt.event.KeyEvent.VK_DECIMAL, 46); //. keypad
        c2s.put(java.awt.event.KeyEvent.VK_DIVIDE, 65455);

        c2s.put(96, 48); //keypad
        c2s.put(97, 49); //keypad
        c2s.put(98, 50); //keypad
        c2s.put(99, 51); //keypad
        c2s.put(100, 52); //keypad
        c2s.put(101, 53); //keypad
        c2s.put(102, 54); //keypad
        c2s.put(103, 55); //keypad
        c2s.put(104, 56); //keypad
        c2s.put(105, 57); //keypad
    }

    /**
     * X11 keysym to Java key code. Left and right variants of a modifier map to the same code, so
     * the side is not kept in this direction.
     */
    void initKeysymMap2Code(HashMap<Integer,Integer> s2c) {
        if (s2c == null) {
            return;
        }
        s2c.put(0xff0d, 10);//Return(Enter)
        s2c.put(0xff09, 9); //tab
        s2c.put(0xff08, 8);  //backspace
        s2c.put(0xFF69, 3); //cancel
        s2c.put(0xFF0B, 12); //clear

        s2c.put(0xffe1, 16); //shift
        s2c.put(0xffe2, 16); //shift
        s2c.put(0xffe3, 17); //ctl
        s2c.put(0xffe4, 17); //ctl
        s2c.put(0xffe9, 18); //alt
        s2c.put(0xffea, 18); //alt
        s2c.put(0xff13, 19); //pause
        s2c.put(0xFF6B, 19); //break
        s2c.put(0xffe5, 20); //caps lock
        s2c.put(0xff1b, VK_ESCAPE); //esc
        s2c.put(0x20, VK_SPACE); //space
        s2c.put(0xff55, VK_PAGE_UP); //PgUp
        s2c.put(0xff56, VK_PAGE_DOWN); //PgDn
        s2c.put(0xff57, VK_END); //End
        s2c.put(0xff50, VK_HOME); //Home
        s2c.put(0xff51, VK_LEFT); //arrow
        s2c.put(0xff53, VK_RIGHT); //arrow
        s2c.put(0xff52, VK_UP); //arrow
        s2c.put(0xff54, VK_DOWN); //arrow
        s2c.put(0x2c, VK_COMMA);
        s2c.put(0x2d, VK_MINUS);
        s2c.put(0x2e, VK_PERIOD);
        s2c.put(0x2f, VK_SLASH);
        s2c.put(0x30, VK_0);
        s2c.put(0x31, VK_1);
        s2c.put(0x32, VK_2);
        s2c.put(0x33, VK_3);
        s2c.put(0x34, VK_4);
        s2c.put(0x35, VK_5);
        s2c.put(0x36, VK_6);
        s2c.put(0x37, VK_7);
        s2c.put(0x38, VK_8);
        s2c.put(0x39, VK_9);
        s2c.put(0x3B, VK_SEMICOLON);
        s2c.put(0x3D, VK_EQUALS);

        //upcase
        s2c.put(0x41, VK_A);
        s2c.put(0x42, VK_B);
        s2c.put(0x43, VK_C);
        s2c.put(0x44, VK_D);
        s2c.put(0x45, VK_E);
        s2c.put(0x46, VK_F);
        s2c.put(0x47, VK_G);
        s2c.put(0x48, VK_H);
        s2c.put(0x49, VK_I);
        s2c.put(0x4A, VK_J);
        s2c.put(0x4B, VK_K);
        s2c.put(0x4C, VK_L);
        s2c.put(0x4D, VK_M);
        s2c.put(0x4E, VK_N);
        s2c.put(0x4F, VK_O);
        s2c.put(0x50, VK_P);
        s2c.put(0x51, VK_Q);
        s2c.put(0x52, VK_R);
        s2c.put(0x53, VK_S);
        s2c.put(0x54, VK_T);
        s2c.put(0x55, VK_U);
        s2c.put(0x56, VK_V);
        s2c.put(0x57, VK_W);
        s2c.put(0x58, VK_X);
        s2c.put(0x59, VK_Y);
        s2c.put(0x5A, VK_Z);

        //lowcase
        s2c.put(0x61, VK_A);
        // Lower-case keysyms map to the same VK_ codes as upper case, because Java key codes have
        // no case.
        s2c.put(0x62, VK_B);
        s2c.put(0x63, VK_C);
        s2c.put(0x64, VK_D);
        s2c.put(0x65, VK_E);
        s2c.put(0x66, VK_F);
        s2c.put(0x67, VK_G);
        s2c.put(0x68, VK_H);
        s2c.put(0x69, VK_I);
        s2c.put(0x6A, VK_J);
        s2c.put(0x6B, VK_K);
        s2c.put(0x6C, VK_L);
        s2c.put(0x6D, VK_M);
        s2c.put(0x6E, VK_N);
        s2c.put(0x6F, VK_O);
        s2c.put(0x70, VK_P);
        s2c.put(0x71, VK_Q);
        s2c.put(0x72, VK_R);
        s2c.put(0x73, VK_S);
        s2c.put(0x74, VK_T);
        s2c.put(0x75, VK_U);
        s2c.put(0x76, VK_V);
        s2c.put(0x77, VK_W);
        s2c.put(0x78, VK_X);
        s2c.put(0x79, VK_Y);
        s2c.put(0x7A, VK_Z);
        s2c.put(0x5B, VK_OPEN_BRACKET);
        s2c.put(0x5C, VK_BACK_SLASH);
        s2c.put(0x09F8, VK_BACK_SLASH);
        s2c.put(0x5D, VK_CLOSE_BRACKET);
        //numpad
        s2c.put(0xFFB0, 96); //0
        // Keypad keysyms map to the numeric-keypad key codes 96-111 (VK_NUMPAD0 to VK_DIVIDE),
        // unlike the reverse table, which sends those codes to plain characters.
        s2c.put(0xFFB1, 97); //1
        s2c.put(0xFFB2, 98); //2
        s2c.put(0xFFB3, 99); //3
        s2c.put(0xFFB4, 100); //4
        s2c.put(0xFFB5, 101); //5
        s2c.put(0xFFB6, 102); //6
        s2c.put(0xFFB7, 103); //7
        s2c.put(0xFFB8, 104); //8
        s2c.put(0xFFB9, 105); //9
        s2c.put(0xFFAA, 106); //*
        s2c.put(0xFFAB, 107); //+
        s2c.put(0xFFAC, 108); //separator
        s2c.put(0xFFAD, 109); //-
        s2c.put(0xFFAE, 110); //.
        s2c.put(0xFFAF, 111); // /
        s2c.put(0xFF8D, 10); //enter (kp)
        s2c.put(0xFF95, 36); //home (kp)
        s2c.put(0xFF9A, 33); //PgUp (kp)
        s2c.put(0xFF9B, 34); //PgDn (kp)
        s2c.put(0xFF9C, 35); //end (kp)
        // Main and keypad delete both map to VK_DELETE (127), matching getKeySym, which turns char
        // 127 into 0xffff.
        s2c.put(0xffff, 127); //del
        s2c.put(0xFF9F, 127); //del (kp)
        s2c.put(0xFF7F, 144); //num lock
        s2c.put(0xFF14, 145); //scroll lock
        s2c.put(0xffbe, 112); //f1
        s2c.put(0xffbf, 113); //f2
        s2c.put(0xffc0, 114); //f3
        s2c.put(0xffc1, 115); //f4
        s2c.put(0xffc2, 116); //f5
        s2c.put(0xffc3, 117); //f6
        s2c.put(0xffc4, 118); //f7
        s2c.put(0xffc5, 119); //f8
        s2c.put(0xffc6, 120); //f9
        s2c.put(0xffc7, 121); //f10
        s2c.put(0xffc8, 122); //f11
        s2c.put(0xffc9, 123); //f12
        // F13-F24 go to 0xF000-0xF00B, the same Java codes the key-code table starts from.
        s2c.put(0xffca, 0xF000); //f13
        s2c.put(0xffcb, 0xF001); //f14
        s2c.put(0xffcc, 0xF002); //f15
        s2c.put(0xffcd, 0xF003); //f16
        s2c.put(0xffce, 0xF004); //f17
        s2c.put(0xffcf, 0xF005); //f18
        s2c.put(0xffd0, 0xF006); //f19
        s2c.put(0xffd1, 0xF007); //f20
        s2c.put(0xffd2, 0xF008); //f21
        s2c.put(0xffd3, 0xF009); //f22
        s2c.put(0xffd4, 0xF00A); //f23
        s2c.put(0xffd5, 0xF00B); //f24

        s2c.put(0xFF15, 0x9A); //sys req
        s2c.put(0xFF61, 0x9A); //print
        s2c.put(0xFF63, 0x9B); //insert
        s2c.put(0xFF9E, 0x9B); //insert (kp)
        s2c.put(0xFF6A, 0x9C); //help
        s2c.put(0xFFE7, 0x9D); //meta
        s2c.put(0xFFE8, 0x9D); //meta

        s2c.put(0x0060, VK_BACK_QUOTE);
        s2c.put(0x0027, VK_QUOTE);
        s2c.put(0xFF97, VK_KP_UP);
        s2c.put(0xFF99, VK_KP_DOWN);
        s2c.put(0xFF96, VK_KP_LEFT);
        s2c.put(0xFF98, VK_KP_RIGHT);
        s2c.put(0xFF9D, VK_NUMPAD5);

        //dead keys
        s2c.put(0xFE50, 0x80);
        // Dead-key keysyms 0xFE50-0xFE5F map in order onto 0x80-0x8F.
        s2c.put(0xFE51, 0x81);
        s2c.put(0xFE52, 0x82);
        s2c.put(0xFE53, 0x83);
        s2c.put(0xFE54, 0x84);
        s2c.put(0xFE55, 0x85);
        s2c.put(0xFE56, 0x86);
        s2c.put(0xFE57, 0x87);
        s2c.put(0xFE58, 0x88);
        s2c.put(0xFE59, 0x89);
        s2c.put(0xFE5A, 0x8A);
        s2c.put(0xFE5B, 0x8B);
        s2c.put(0xFE5C, 0x8C);
        s2c.put(0xFE5D, 0x8D);
        s2c.put(0xFE5E, 0x8E);
        s2c.put(0xFE5F, 0x8F);

        //punctuation keys
        s2c.put(0x26, 0x96);
        s2c.put(0x2A, 0x97);
        s2c.put(0x22, 0x98);
        s2c.put(0x3C, 0x99);
        s2c.put(0x3E, 0xA0);
        s2c.put(0x7B, 0xA1);
        s2c.put(0x7D, 0xA2);

        s2c.put(0x40, 0x200);
        s2c.put(0x3A, 0x201);
        s2c.put(0x5E, 0x202);
        s2c.put(0x24, 0x203);
        s2c.put(0x10020A0, 0x204);
        s2c.put(0x20ac, 0x204);
        s2c.put(0x21, 0x205);
        s2c.put(0xa1, 0x206);
        s2c.put(0x28, 0x207);
        s2c.put(0x23, 0x208);
        s2c.put(0x2B, 0x209);
        s2c.put(0x29, 0x20A);
        s2c.put(0x5F, 0x20B);
        s2c.put(0xffeb, 0x20C); //super
        s2c.put(0xffec, 0x20C); //super
        s2c.put(0xff67, 0x20D); //menu
        //input method keys
        s2c.put(0xFF23, 0x1C);
        s2c.put(0xFF23, 0x1C);
        s2c.put(0xFF22, 0x1D);
        s2c.put(0xFF2D, 0x15);
        s2c.put(0xFF21, 0x19);
        s2c.put(0xFF30, 0xF0);
        s2c.put(0xFF26, 0xF1);
        s2c.put(0xFF25, 0xF2);
        s2c.put(0xFF28, 0xF3);
        s2c.put(0xFF29, 0xF4);
        s2c.put(0xFF24, 0xF5);
        s2c.put(0xFF3D, 0x100);
        s2c.put(0xFF3E, 0x101);
        s2c.put(0xFF37, 0x102);
        s2c.put(0xFF65, 0xFFCB); //undo
        s2c.put(0xFF66, 0xFFC9); //redo
        s2c.put(0xFF68, 0xFFD0); //find
        s2c.put(0xFF69, 0xFFC8); //cancel
        //special keycodes
        s2c.put(65368, 65368);
    }


    /**
     * Windows virtual-key code to Java key code. Most codes are the same number on both sides; the
     * others are remapped, e.g. Return 0x0D becomes 0x0A and Delete 0x2E becomes 0x7F. A null map
     * makes the call a no-op.
     */
    void initWin32keyMap2Code(HashMap<Integer,Integer> k2c) {
        if (k2c == null) {
            return;
        }
        k2c.put(0x03 , 0x03 ); //  Cancel
        k2c.put(0x08 , 0x08 ); //  Backspace
        k2c.put(0x09 , 0x09 ); //  Tab
        k2c.put(0x0C , 0x0C ); //  Numpad 5 (num lock off)
        k2c.put(0x0D , 0x0A ); //  Return
        k2c.put(0x10 , 0x10 ); //  Shift
        k2c.put(0x11 , 0x11 ); //  Control
        k2c.put(0x12 , 0x12 ); //  Menu (Alt)
        k2c.put(0x13 , 0x13 ); //  Pause
        k2c.put(0x14 , 0x14 ); //  Caps Lock
        k2c.put(0x1B , 0x1B ); //  Escape
        k2c.put(0x1C , 0x1C ); //  Convert
        k2c.put(0x1D , 0x1D ); //  NO Convert
        k2c.put(0x1E , 0x1E ); //  Accept
        k2c.put(0x1F , 0x1F ); //  Mode Change Request
        k2c.put(0x20 , 0x20 ); //  Spacebar
        k2c.put(0x21 , 0x21 ); //  Page Up
        k2c.put(0x22 , 0x22 ); //  Page Down
        k2c.put(0x23 , 0x23 ); //  End
        k2c.put(0x24 , 0x24 ); //  Home
        k2c.put(0x25 , 0x25 ); //  Left Arrow
        k2c.put(0x26 , 0x26 ); //  Up Arrow
        k2c.put(0x27 , 0x27 ); //  Right Arrow
        k2c.put(0x28 , 0x28 ); //  Down Arrow
        k2c.put(0x2C , 0x9A ); //  Print Screen
        k2c.put(0x2D , 0x9B ); //  Insert
        k2c.put(0x2E , 0x7F ); //  Delete
        k2c.put(0x2F , 0x9C ); //  Help
        k2c.put(0x30 , 0x30 ); //  0
        k2c.put(0x31 , 0x31 ); //  1
        k2c.put(0x32 , 0x32 ); //  2
        k2c.put(0x33 , 0x33 ); //  3
        k2c.put(0x34 , 0x34 ); //  4
        k2c.put(0x35 , 0x35 ); //  5
        k2c.put(0x36 , 0x36 ); //  6
        k2c.put(0x37 , 0x37 ); //  7
        k2c.put(0x38 , 0x38 ); //  8
        k2c.put(0x39 , 0x39 ); //  9
        k2c.put(0x41 , 0x41 ); //  A
        k2c.put(0x42 , 0x42 ); //  B
        k2c.put(0x43 , 0x43 ); //  C
        k2c.put(0x44 , 0x44 ); //  D
        k2c.put(0x45 , 0x45 ); //  E
        k2c.put(0x46 , 0x46 ); //  F
        k2c.put(0x47 , 0x47 ); //  G
        k2c.put(0x48 , 0x48 ); //  H
        k2c.put(0x49 , 0x49 ); //  I
        k2c.put(0x4A , 0x4A ); //  J
        k2c.put(0x4B , 0x4B ); //  K
        k2c.put(0x4C , 0x4C ); //  L
        k2c.put(0x4D , 0x4D ); //  M
        k2c.put(0x4E , 0x4E ); //  N
        k2c.put(0x4F , 0x4F ); //  O
        k2c.put(0x50 , 0x50 ); //  P
        k2c.put(0x51 , 0x51 ); //  Q
        k2c.put(0x52 , 0x52 ); //  R
        k2c.put(0x53 , 0x53 ); //  S
        k2c.put(0x54 , 0x54 ); //  T
        k2c.put(0x55 , 0x55 ); //  U
        k2c.put(0x56 , 0x56 ); //  V
        k2c.put(0x57 , 0x57 ); //  W
        k2c.put(0x58 , 0x58 ); //  X
        k2c.put(0x59 , 0x59 ); //  Y
        k2c.put(0x5A , 0x5A ); //  Z
        k2c.put(0x5B , 0x20C ); //  Left Windows
        k2c.put(0x5C , 0x20C ); //  Right Windows
        k2c.put(0x5D , 0x20D ); //  Application
        k2c.put(0x60 , 0x60 ); //  Numpad 0
        k2c.put(0x61 , 0x61 ); //  Numpad 1
        k2c.put(0x62 , 0x62 ); //  Numpad 2
        k2c.put(0x63 , 0x63 ); //  Numpad 3
        k2c.put(0x64 , 0x64 ); //  Numpad 4
        k2c.put(0x65 , 0x65 ); //  Numpad 5
        k2c.put(0x66 , 0x66 ); //  Numpad 6
        k2c.put(0x67 , 0x67 ); //  Numpad 7
        k2c.put(0x68 , 0x68 ); //  Numpad 8
        k2c.put(0x69 , 0x69 ); //  Numpad 9
        k2c.put(0x6A , 0x6A ); //  * on Numpad
        k2c.put(0x6B , 0x6B ); //  + on Numpad
        k2c.put(0x6C , 0x6C ); //  Separator
        k2c.put(0x6D , 0x6D ); //  - on Numpad
        k2c.put(0x6E , 0x6E ); //  . on Numpad
        k2c.put(0x6F , 0x6F ); //  / on Numpad
        k2c.put(0x70 , 0x70 ); //  F1
        k2c.put(0x71 , 0x71 ); //  F2
        k2c.put(0x72 , 0x72 ); //  F3
        k2c.put(0x73 , 0x73 ); //  F4
        k2c.put(0x74 , 0x74 ); //  F5
        k2c.put(0x75 , 0x75 ); //  F6
        k2c.put(0x76 , 0x76 ); //  F7
        k2c.put(0x77 , 0x77 ); //  F8
        k2c.put(0x78 , 0x78 ); //  F9
        k2c.put(0x79 , 0x79 ); //  F10
        k2c.put(0x7A , 0x7A ); //  F11
        k2c.put(0x7B , 0x7B ); //  F12
        // F13-F24 (0x7C-0x87) are moved to Java's 0xF000 range; Windows 0x7F here is F16, not
        // Delete.
        k2c.put(0x7C , 0xF000 ); //  F13
        k2c.put(0x7D , 0xF001 ); //  F14
        k2c.put(0x7E , 0xF002 ); //  F15
        k2c.put(0x7F , 0xF003 ); //  F16
        k2c.put(0x80 , 0xF004 ); //  F17
        k2c.put(0x81 , 0xF005 ); //  F18
        k2c.put(0x82 , 0xF006 ); //  F19
        k2c.put(0x83 , 0xF007 ); //  F20
        k2c.put(0x84 , 0xF008 ); //  F21
        k2c.put(0x85 , 0xF009 ); //  F22
        k2c.put(0x86 , 0xF00A ); //  F23
        k2c.put(0x87 , 0xF00B ); //  F24
        k2c.put(0x90 , 0x90 ); //  NUM LOCK
        k2c.put(0x91 , 0x91 ); //  SCROLL LOCK
        // Side-specific modifier codes collapse onto the generic Java Shift, Ctrl and Alt codes.
        k2c.put(0xA0 , 0x10 ); //  Left Shift
        k2c.put(0xA1 , 0x10 ); //  Right Shift
        k2c.put(0xA2 , 0x11 ); //  Left Ctrl
        k2c.put(0xA3 , 0x11 ); //  Right Ctrl
        k2c.put(0xA4 , 0x12 ); //  Left Alt
        k2c.put(0xA5 , 0x12 ); //  Right Alt
        k2c.put(0xBA , 0x3B ); //  ; (for 101-key kb)
        k2c.put(0xBB , 0x3D ); //  = (for 101-key kb)
        k2c.put(0xBC , 0x2C ); //  , (for 101-key kb)
        k2c.put(0xBD , 0x2D ); //  - (for 101-key kb)
        k2c.put(0xBE , 0x2E ); //  . (for 101-key kb)
        k2c.put(0xBF , 0x2F ); //  / (for 101-key kb)
        k2c.put(0xC0 , 0xC0 ); //  ` (for 101-key kb)
        k2c.put(0xDB , 0x5B ); //  [ (for 101-key kb)
        k2c.put(0xDC , 0x5C ); //  \ (for 101-key kb)
        k2c.put(0xDD , 0x5D ); //  ] (for 101-key kb)
        k2c.put(0xDE , 0xDE ); //  ' (for 101-key kb)
    }
}
