/*
 * Turns keyboard key events into engine calls. Each key is sent as a scan code if it has one, else
 * as a character from the device's KeyCharacterMap, else as a virtual-key code. onKeyEvent first
 * drops events that are neither from a keyboard source nor flagged as soft-keyboard, and also
 * drops virtual hard keys, BACK and gamepad buttons. It then handles down, up and multiple actions
 * in the same order of lookups. toScanCode and toVirtualKey return -1 when a key has no mapping,
 * which moves the chain on to the next step. Character maps are cached per device id, and motion
 * events are never consumed.
 */
package com.sylemex.shadow.player.input;

import android.support.v4.util.SparseArrayCompat;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import timber.log.Timber;

/**
 * Every key this handler accepts reaches the engine with the event's own time and a pressed flag,
 * true for a press and false for a release; ACTION_MULTIPLE sends press/release pairs.
 */
public class KeyInputHandler extends AbstractInputHandler {
    /**
     * Character maps keyed by device id; getKeyCharacterMap fills it on first use and nothing in
     * this class removes entries, so an id keeps the first map it was given.
     */
    private final SparseArrayCompat<KeyCharacterMap> keyCharacterMaps = new SparseArrayCompat<>();

    // Android key code to Windows virtual-key code
    private static int toVirtualKey(int keyCode) {
        // A fixed lookup with no arithmetic: each listed key returns one code. Some keys share a
        // code, so the receiver cannot tell them apart: STAR and NUMPAD_MULTIPLY both give 106,
        // ENTER and NUMPAD_ENTER both give 13, and EQUALS and PLUS both give 187.
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                return 48;
            case KeyEvent.KEYCODE_1:
                return 49;
            case KeyEvent.KEYCODE_2:
                return 50;
            case KeyEvent.KEYCODE_3:
                return 51;
            case KeyEvent.KEYCODE_4:
                return 52;
            case KeyEvent.KEYCODE_5:
                return 53;
            case KeyEvent.KEYCODE_6:
                return 54;
            case KeyEvent.KEYCODE_7:
                return 55;
            case KeyEvent.KEYCODE_8:
                return 56;
            case KeyEvent.KEYCODE_9:
                return 57;
            case KeyEvent.KEYCODE_STAR:
                return 106;
            case KeyEvent.KEYCODE_DPAD_UP:
                return 38;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return 40;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return 37;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return 39;
            case KeyEvent.KEYCODE_VOLUME_UP:
                return 175;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return 174;
            case KeyEvent.KEYCODE_CLEAR:
                return 12;
            case KeyEvent.KEYCODE_A:
                return 65;
            case KeyEvent.KEYCODE_B:
                return 66;
            case KeyEvent.KEYCODE_C:
                return 67;
            case KeyEvent.KEYCODE_D:
                return 68;
            case KeyEvent.KEYCODE_E:
                return 69;
            case KeyEvent.KEYCODE_F:
                return 70;
            case KeyEvent.KEYCODE_G:
                return 71;
            case KeyEvent.KEYCODE_H:
                return 72;
            case KeyEvent.KEYCODE_I:
                return 73;
            case KeyEvent.KEYCODE_J:
                return 74;
            case KeyEvent.KEYCODE_K:
                return 75;
            case KeyEvent.KEYCODE_L:
                return 76;
            case KeyEvent.KEYCODE_M:
                return 77;
            case KeyEvent.KEYCODE_N:
                return 78;
            case KeyEvent.KEYCODE_O:
                return 79;
            case KeyEvent.KEYCODE_P:
                return 80;
            case KeyEvent.KEYCODE_Q:
                return 81;
            case KeyEvent.KEYCODE_R:
                return 82;
            case KeyEvent.KEYCODE_S:
                return 83;
            case KeyEvent.KEYCODE_T:
                return 84;
            case KeyEvent.KEYCODE_U:
                return 85;
            case KeyEvent.KEYCODE_V:
                return 86;
            case KeyEvent.KEYCODE_W:
                return 87;
            case KeyEvent.KEYCODE_X:
                return 88;
            case KeyEvent.KEYCODE_Y:
                return 89;
            case KeyEvent.KEYCODE_Z:
                return 90;
            case KeyEvent.KEYCODE_COMMA:
                return 188;
            case KeyEvent.KEYCODE_PERIOD:
                return 190;
            case KeyEvent.KEYCODE_ALT_LEFT:
                return 164;
            case KeyEvent.KEYCODE_ALT_RIGHT:
                return 165;
            case KeyEvent.KEYCODE_SHIFT_LEFT:
                return 160;
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                return 161;
            case KeyEvent.KEYCODE_TAB:
                return 9;
            case KeyEvent.KEYCODE_SPACE:
                return 32;
            case KeyEvent.KEYCODE_ENTER:
                return 13;
            case KeyEvent.KEYCODE_DEL:
                return 8;
            case KeyEvent.KEYCODE_GRAVE:
                return 192;
            case KeyEvent.KEYCODE_MINUS:
                return 189;
            case KeyEvent.KEYCODE_EQUALS:
                return 187;
            case KeyEvent.KEYCODE_LEFT_BRACKET:
                return 219;
            case KeyEvent.KEYCODE_RIGHT_BRACKET:
                return 221;
            case KeyEvent.KEYCODE_BACKSLASH:
                return 220;
            case KeyEvent.KEYCODE_SEMICOLON:
                return 186;
            case KeyEvent.KEYCODE_APOSTROPHE:
                return 222;
            case KeyEvent.KEYCODE_SLASH:
                return 191;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                return 179;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                return 178;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                return 176;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return 177;
            case KeyEvent.KEYCODE_PAGE_UP:
                return 33;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                return 34;
            case KeyEvent.KEYCODE_ESCAPE:
                return 27;
            case KeyEvent.KEYCODE_FORWARD_DEL:
                return 46;
            case KeyEvent.KEYCODE_CTRL_LEFT:
                return 162;
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                return 163;
            case KeyEvent.KEYCODE_CAPS_LOCK:
                return 20;
            case KeyEvent.KEYCODE_SCROLL_LOCK:
                return 145;
            case KeyEvent.KEYCODE_META_LEFT:
                return 91;
            case KeyEvent.KEYCODE_META_RIGHT:
                return 92;
            case KeyEvent.KEYCODE_SYSRQ:
                return 42;
            case KeyEvent.KEYCODE_BREAK:
                return 19;
            case KeyEvent.KEYCODE_MOVE_HOME:
                return 36;
            case KeyEvent.KEYCODE_MOVE_END:
                return 35;
            case KeyEvent.KEYCODE_INSERT:
                return 45;
            case KeyEvent.KEYCODE_F1:
                return 112;
            case KeyEvent.KEYCODE_F2:
                return 113;
            case KeyEvent.KEYCODE_F3:
                return 114;
            case KeyEvent.KEYCODE_F4:
                return 115;
            case KeyEvent.KEYCODE_F5:
                return 116;
            case KeyEvent.KEYCODE_F6:
                return 117;
            case KeyEvent.KEYCODE_F7:
                return 118;
            case KeyEvent.KEYCODE_F8:
                return 119;
            case KeyEvent.KEYCODE_F9:
                return 120;
            case KeyEvent.KEYCODE_F10:
                return 121;
            case KeyEvent.KEYCODE_F11:
                return 122;
            case KeyEvent.KEYCODE_F12:
                return 123;
            case KeyEvent.KEYCODE_NUM_LOCK:
                return 144;
            case KeyEvent.KEYCODE_NUMPAD_0:
                return 96;
            case KeyEvent.KEYCODE_NUMPAD_1:
                return 97;
            case KeyEvent.KEYCODE_NUMPAD_2:
                return 98;
            case KeyEvent.KEYCODE_NUMPAD_3:
                return 99;
            case KeyEvent.KEYCODE_NUMPAD_4:
                return 100;
            case KeyEvent.KEYCODE_NUMPAD_5:
                return 101;
            case KeyEvent.KEYCODE_NUMPAD_6:
                return 102;
            case KeyEvent.KEYCODE_NUMPAD_7:
                return 103;
            case KeyEvent.KEYCODE_NUMPAD_8:
                return 104;
            case KeyEvent.KEYCODE_NUMPAD_9:
                return 105;
            case KeyEvent.KEYCODE_NUMPAD_DIVIDE:
                return 111;
            case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
                return 106;
            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                return 109;
            case KeyEvent.KEYCODE_NUMPAD_ADD:
                return 107;
            case KeyEvent.KEYCODE_NUMPAD_DOT:
                return 110;
            case KeyEvent.KEYCODE_SYSTEM_NAVIGATION_UP:
                return 138;
            case KeyEvent.KEYCODE_SYSTEM_NAVIGATION_DOWN:
                return 139;
            case KeyEvent.KEYCODE_SYSTEM_NAVIGATION_LEFT:
                return 140;
            case KeyEvent.KEYCODE_SYSTEM_NAVIGATION_RIGHT:
                return 141;
            case KeyEvent.KEYCODE_PLUS:
                return 187;
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                return 13;
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                return 173;
            case KeyEvent.KEYCODE_SLEEP:
                return 95;
            case KeyEvent.KEYCODE_HELP:
                return 47;
            default:
                // -1 fails the "> 0" test every caller applies, so the key either falls through to
                // the next lookup or leaves onKeyEvent unconsumed.
                Timber.e("Virtual Keycode not found (" + keyCode + "), try scancode!");
                return -1;
        }
    }

    // Linux scan code to PC scan code; extended keys carry the 0xE0 prefix
    private static int toScanCode(int key, int scanCode) {
        // Zero or a negative value means the event carries no hardware scan code, as with many
        // soft-keyboard events; -1 sends the caller on to the character map.
        if (scanCode <= 0) {
            return -1;
        }
        // Only values of one byte, or values whose bits above the low byte equal exactly 0xE000,
        // pass this check. For example 0x1A1 has 0x100 above the low byte, so it is logged and
        // rejected here.
        if (scanCode > 255 && (scanCode & ~0xFF) != 0xE000) {
            Timber.w("Couldn't handle scan-code : 0x" + Integer.toHexString(scanCode)
                    + " -> " + KeyEvent.keyCodeToString(key));
            return -1;
        }
        // Codes 1 to 88 are returned unchanged, with no prefix; for example 30 is sent as 30.
        if (scanCode <= 88) {
            return scanCode;
        }
        // Listed codes above 88 each map to a fixed 0xE0-prefixed value, for example 103 becomes
        // 0xE048; 119 is the only one with a three-byte result. Some outputs are shared: 128 and
        // 168 both give 0xE024.
        switch (scanCode) {
            case 96:
                return 0xE01C;
            case 97:
                return 0xE01D;
            case 98:
                return 0xE035;
            case 99:
                return 0xE037;
            case 100:
                return 0xE038;
            case 102:
                return 0xE047;
            case 103:
                return 0xE048;
            case 104:
                return 0xE049;
            case 105:
                return 0xE04B;
            case 106:
                return 0xE04D;
            case 107:
                return 0xE04F;
            case 108:
                return 0xE050;
            case 109:
                return 0xE051;
            case 110:
                return 0xE052;
            case 111:
                return 0xE053;
            case 113:
                return 0xE020;
            case 114:
                return 0xE02E;
            case 115:
                return 0xE030;
            case 125:
                return 0xE05B;
            case 126:
                return 0xE05C;
            case 127:
                return 0xE05D;
            case 128:
                return 0xE024;
            case 163:
                return 0xE019;
            case 164:
                return 0xE022;
            case 165:
                return 0xE010;
            case 168:
                return 0xE024;
            case 224:
                return 0xE04C;
            case 225:
                return 0xE054;
            case 119:
                return 0xE11D45;
            case 139:
                return 0xE05D;
            case 159:
                return 0xE022;
            case 207:
                return 0xE042;
            // These codes leave the switch and reach the final return, so they are sent as the
            // fixed value 0xE00F rather than -1 and never reach the character-map fallback.
            case 167:
            case 358:
            case 370:
            case 385:
            case 388:
            case 398:
            case 399:
            case 400:
            case 401:
            case 402:
            case 403:
            case 553:
            case 558:
            case 559:
                break;
            default:
                // Unlisted codes above 127 are dropped with -1. Unlisted codes from 89 to 127 are
                // logged but still returned unchanged, so 90 goes out as 90.
                if (scanCode > 127) {
                    Timber.e("Unhandled scan-code " + Integer.toHexString(scanCode)
                            + " (" + scanCode + ") -> " + KeyEvent.keyCodeToString(key));
                    return -1;
                } else {
                    Timber.e("Simple scan-code above 88 ? " + Integer.toHexString(scanCode)
                            + " (" + scanCode + ") -> " + KeyEvent.keyCodeToString(key));
                    return scanCode;
                }
        }
        return 0xE00F;
    }

    /**
     * The event is asked for its map only on the first event from each device id; later calls
     * return the cached instance.
     */
    private KeyCharacterMap getKeyCharacterMap(KeyEvent event) {
        KeyCharacterMap map = keyCharacterMaps.get(event.getDeviceId());
        if (map == null) {
            map = event.getKeyCharacterMap();
            keyCharacterMaps.put(event.getDeviceId(), map);
        }

        return map;
    }

    @Override
    public void onStart() {
        // Nothing to do
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        // Captured once and reused for every engine call this event produces, including each
        // repeated pair in ACTION_MULTIPLE.
        final long timestamp = event.getEventTime();
        int source = event.getSource();

        // The engine field comes from the base class; while it is null nothing can be sent, so the
        // event is reported as not handled.
        if (engine == null) {
            return false;
        }

        // The event is rejected only when both the keyboard source bits and the soft-keyboard flag
        // are missing; either one alone is enough to continue.
        if ((source & InputDevice.SOURCE_KEYBOARD) != InputDevice.SOURCE_KEYBOARD
                && (event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) != KeyEvent.FLAG_SOFT_KEYBOARD) {
            return false;
        }
        final int keyCode = event.getKeyCode();
        final int keyScanCode = event.getScanCode();
        // The map is fetched, and cached, before the filters below, so events later rejected still
        // add their device to the cache.
        final KeyCharacterMap keyCharacterMap = getKeyCharacterMap(event);

        if ((event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) != 0) {
            // Virtual hard keys are not forwarded
            return false;

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // KeyInputHandler never handle KEYCODE_BACK
            return false;
        }

        if (KeyEvent.isGamepadButton(keyCode)) {
            // KeyInputHandler never handle gamepad buttons
            return false;
        }

        // A press tries the scan code first. The character map is consulted only when there is no
        // scan code, and it uses the event's meta state, so Shift+A yields 'A' rather than 'a'.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int scanCode = toScanCode(keyCode, keyScanCode);
            if (scanCode > 0) {
                engine.scanCode(scanCode, true, timestamp);
                return true;
            }

            // KeyCharacterMap.get returns 0 for keys that produce no character, such as arrows,
            // which skips straight to the virtual-key lookup.
            int unicodeChar = keyCharacterMap.get(keyCode, event.getMetaState());
            if (unicodeChar > 0) {
                // Covers the C0 range (0x00–0x1F) and the C1 range (0x7F–0x9F). For example Enter
                // gives '\n' (10), which is in range, so toVirtualKey sends 13. A control
                // character with no virtual-key mapping falls through and is still sent as
                // unicode.
                if ((unicodeChar >= 0 && unicodeChar <= 0x1F)
                        || (unicodeChar >= 0x7F && unicodeChar <= 0x9F)) {
                    // this is a control character, we use the VK code instead
                    int virtualKey = toVirtualKey(keyCode);
                    if (virtualKey > 0) {
                        engine.virtualKey(virtualKey, true, timestamp);
                        return true;
                    }
                }

                engine.unicode(unicodeChar, true, timestamp);
                return true;
            }

            // This is the last resort, for keys with neither a scan code nor a character. For
            // example a soft-keyboard DPAD_LEFT with scan code 0 and character 0 is sent as
            // virtual key 37.
            int virtualKey = toVirtualKey(keyCode);
            if (virtualKey > 0) {
                engine.virtualKey(virtualKey, true, timestamp);
                return true;
            }
            // Leaves the key unconsumed when none of the three lookups found a code.
            return false;

        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            // A release runs the same three lookups as a press, with the pressed flag false. The
            // character is looked up again using the meta state of this up event.
            int scanCode = toScanCode(keyCode, keyScanCode);
            if (scanCode > 0) {
                engine.scanCode(scanCode, false, timestamp);
                return true;
            }

            int unicodeChar = keyCharacterMap.get(keyCode, event.getMetaState());
            if (unicodeChar > 0) {
                if ((unicodeChar >= 0 && unicodeChar <= 0x1F)
                        || (unicodeChar >= 0x7F && unicodeChar <= 0x9F)) {
                    // this is a control character, we use the VK code instead
                    int virtualKey = toVirtualKey(keyCode);
                    if (virtualKey > 0) {
                        engine.virtualKey(virtualKey, false, timestamp);
                        return true;
                    }
                }

                engine.unicode(unicodeChar, false, timestamp);
                return true;
            }

            int virtualKey = toVirtualKey(keyCode);
            if (virtualKey > 0) {
                engine.virtualKey(virtualKey, false, timestamp);
                return true;
            }
            return false;

        } else if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            // With KEYCODE_UNKNOWN, ACTION_MULTIPLE carries a text string instead of a key, and
            // each code point is sent as a press immediately followed by a release.
            if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
                String characters = event.getCharacters();
                // Counting and indexing by code point keeps surrogate pairs together. A character
                // above 0xFFFF is stored as two Java chars but is sent once, as a single value.
                int numCodePoints = characters.codePointCount(0, characters.length());
                for (int i = 0; i < numCodePoints; i++) {
                    int codePoint = characters.codePointAt(characters.offsetByCodePoints(0, i));
                    engine.unicode(codePoint, true, timestamp);
                    engine.unicode(codePoint, false, timestamp);
                }
            } else {
                // The loops below run count times. A repeat count of 2 sends two press/release
                // pairs.
                int count = event.getRepeatCount();
                // Uses the same scan-code, character, virtual-key order as single presses. A
                // repeat count of 0 sends nothing but still returns true from whichever branch
                // matched.
                int scanCode = toScanCode(keyCode, keyScanCode);
                if (scanCode > 0) {
                    // The post-decrement tests the old value, so the loop body runs exactly count
                    // times; for example a count of 3 runs it with 3, 2 and 1.
                    while (count-- > 0) {
                        engine.scanCode(scanCode, true, timestamp);
                        engine.scanCode(scanCode, false, timestamp);
                    }
                    return true;
                }

                int unicodeChar = keyCharacterMap.get(keyCode, event.getMetaState());
                if (unicodeChar > 0) {
                    if ((unicodeChar >= 0 && unicodeChar <= 0x1F)
                            || (unicodeChar >= 0x7F && unicodeChar <= 0x9F)) {
                        // this is a control character, we use the VK code instead
                        int virtualKey = toVirtualKey(keyCode);
                        if (virtualKey > 0) {
                            while (count-- > 0) {
                                engine.virtualKey(virtualKey, true, timestamp);
                                engine.virtualKey(virtualKey, false, timestamp);
                            }
                            return true;
                        }
                    }

                    while (count-- > 0) {
                        engine.unicode(unicodeChar, true, timestamp);
                        engine.unicode(unicodeChar, false, timestamp);
                    }
                    return true;
                }

                int virtualKey = toVirtualKey(keyCode);
                if (virtualKey > 0) {
                    while (count-- > 0) {
                        engine.virtualKey(virtualKey, true, timestamp);
                        engine.virtualKey(virtualKey, false, timestamp);
                    }
                    return true;
                }
            }
        }

        // Reached by actions other than down, up or multiple, by the character-string branch, and
        // by repeated keys that found no mapping.
        return false;
    }

    /**
     * Motion events are never consumed by this handler.
     */
    @Override
    public boolean onMotionEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void onStop() {
        // Nothing to do
    }
}
