/*
 * Tests check that KeyConverter turns keysyms and Win32 virtual-key codes into AWT key codes and
 * turns AWT key events back into keysyms. Codes with no mapping give 0.
 */
package com.weltarix.guilib.util;

import org.junit.Test;

import java.awt.Component;
import java.awt.event.KeyEvent;

import static org.junit.Assert.assertEquals;

public class KeyConverterTest {

    /**
     * KeyEvent needs a source component, so an empty anonymous Component is used. Only the key
     * code, the character and the location change between cases.
     */
    private static int keySym(int keyCode, char keyChar, int location) {
        return KeyConverter.getKeySym(new KeyEvent(new Component() {
        }, KeyEvent.KEY_PRESSED, 0, 0, keyCode, keyChar, location));
    }

    @Test
    public void keysymToKeyCode() {
        assertEquals(KeyEvent.VK_ENTER, KeyConverter.getKeyCodeFromKeysym(0xff0d));
        assertEquals(KeyEvent.VK_A, KeyConverter.getKeyCodeFromKeysym('a'));
        assertEquals(KeyEvent.VK_SHIFT, KeyConverter.getKeyCodeFromKeysym(0xffe2));
        // A keysym with no table entry gives 0, not an exception.
        assertEquals(0, KeyConverter.getKeyCodeFromKeysym(0x12345));
    }

    @Test
    public void win32VirtualKeyToKeyCode() {
        assertEquals(KeyEvent.VK_ENTER, KeyConverter.getKeyCodeFromWin32VKey(0x0D));
        assertEquals(KeyEvent.VK_DELETE, KeyConverter.getKeyCodeFromWin32VKey(0x2E));
        assertEquals(KeyEvent.VK_F16, KeyConverter.getKeyCodeFromWin32VKey(0x7F));
        assertEquals(KeyEvent.VK_EQUALS, KeyConverter.getKeyCodeFromWin32VKey(0xBB));
        assertEquals(0, KeyConverter.getKeyCodeFromWin32VKey(0xFF));
    }

    @Test
    public void keyEventToKeysym() {
        // The key location alone decides between the two Shift keysyms: right gives 0xffe2 and
        // left gives 0xffe1.
        assertEquals(0xffe2, keySym(KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_RIGHT));
        assertEquals(0xffe1, keySym(KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT));
        assertEquals(0xff0d, keySym(KeyEvent.VK_ENTER, '\n', KeyEvent.KEY_LOCATION_STANDARD));
        assertEquals('a', keySym(KeyEvent.VK_A, 'a', KeyEvent.KEY_LOCATION_STANDARD));
        // When the character is a control character, the keysym comes from the key code instead,
        // so VK_C gives 'c'.
        assertEquals('c', keySym(KeyEvent.VK_C, (char) 3, KeyEvent.KEY_LOCATION_STANDARD));
        // A character that none of the cases above map gives the fallback value 0xffffff.
        assertEquals(0xffffff, keySym(KeyEvent.VK_A, '\u4e2d', KeyEvent.KEY_LOCATION_STANDARD));
    }
}
