/*
 * Wraps a KeyListener so DeleteKeyHandler sees delete keys first. Keys it does not consume, and
 * every other callback, pass to the delegate unchanged.
 */
package unnamed;

import android.text.Editable;
import android.text.method.KeyListener;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyEvent;
import android.view.View;

public final class KeyListenerWrapper implements KeyListener {
    public final KeyListener delegate;

    public KeyListenerWrapper(KeyListener keyListener) {
        this.delegate = keyListener;
    }

    @Override // android.text.method.KeyListener
    public int getInputType() {
        return this.delegate.getInputType();
    }

    @Override // android.text.method.KeyListener
    public boolean onKeyDown(View view, Editable editable, int i, KeyEvent keyEvent) {
        // 67 is KEYCODE_DEL and 112 KEYCODE_FORWARD_DEL, sent with false and true. Any other key
        // yields false without calling the handler.
        boolean h = (i != 67 ? i != 112 ? false : DeleteKeyHandler.handleDelete(editable, keyEvent, true) : DeleteKeyHandler.handleDelete(editable, keyEvent, false));
        if (h) {
            // The delegate never sees a handled key, so the wrapper resets one-shot meta states
            // itself.
            MetaKeyKeyListener.adjustMetaAfterKeypress(editable);
        }
        // The delegate runs only when the handler did not consume the key.
        return h || this.delegate.onKeyDown(view, editable, i, keyEvent);
    }

    @Override // android.text.method.KeyListener
    public boolean onKeyUp(View view, Editable editable, int i, KeyEvent keyEvent) {
        return this.delegate.onKeyUp(view, editable, i, keyEvent);
    }

    @Override // android.text.method.KeyListener
    public void clearMetaKeyState(View view, Editable editable, int i) {
        this.delegate.clearMetaKeyState(view, editable, i);
    }

    @Override // android.text.method.KeyListener
    public boolean onKeyOther(View view, Editable editable, KeyEvent keyEvent) {
        return this.delegate.onKeyOther(view, editable, keyEvent);
    }
}
