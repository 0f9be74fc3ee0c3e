package velrozo;

import java.util.Vector;

import javax.swing.JComboBox;

/**
 * Combo box for the application and meeting lists; its items are the given vector's.
 */
public class SteppedComboBox extends JComboBox {

    public SteppedComboBox(Vector items) {
        super(items);
    }
}
