package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.util.Coordinate;
import se.pridatra.lp.util.PointOfInterest;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceWidget;

/**
 * Username and password form. A successful login responds with a Coordinate, which is shown as a
 * place.
 */
public class LoginScreen extends TitledScreen {
    private ChoiceWidget usernameField = null;
    private ChoiceWidget passwordField = null;
    private Button messageField;

    public static void refreshList(int listId) {
        Lightpilot.getScreen(35).setCommandId(listId);
        Lightpilot.showScreen(35, true);
    }

    public LoginScreen(Display parent) {
        super(parent, 7, 35);
        scrollable = true;

        String username = Strings.texts[7];
        String password = Strings.texts[6];

        usernameField = ChoiceWidget.create(this, username, true, ChoiceWidget.TYPE_LOGIN);
        usernameField.hint = Strings.texts[495];
        addWidget(usernameField);

        passwordField = ChoiceWidget.create(this, password, true, ChoiceWidget.TYPE_LOGIN);
        passwordField.hint = Strings.texts[494];
        addWidget(passwordField);

        setSoftkeys(Strings.texts[147], (short) 0, Strings.texts[155], (short) 18);
        setTitle(Strings.texts[114]);
        // Once the timer fires, onTimer moves focus to the username field. The timer id is not
        // checked.
        startTimer(0);
    }

    public boolean layout() {
        int w = getContentWidth();
        int pad = 4;
        int x = 8;
        // A label line is left above each field. The second step also covers the hint line under
        // the first field.
        int y = headerHeight + Theme.labelFont.lineHeight + pad * 2;
        int tw = w - 2 * x;
        usernameField.setBounds(x, y, tw, Theme.fieldHeight);
        y += Theme.fieldHeight + Theme.labelFont.lineHeight + Theme.hintFont.lineHeight + pad + 3;

        passwordField.setBounds(x, y, tw, Theme.fieldHeight);

        y += Theme.fieldHeight + Theme.hintFont.lineHeight + pad;
        if (messageField != null) {
            int mw = messageField.getPreferredWidth(w / 3);
            // The message button goes 40 px above the footer area, but never above the end of the
            // fields.
            y = Math.max(screenHeight - footerHeight - Theme.buttonHeight - 40, y);
            messageField.setBounds((w - mw) / 2, y, mw, Theme.buttonHeight);
            y = messageField.posY + messageField.height + pad * 2;
        }

        contentHeight = y;
        // Scrolling is enabled only when the content is taller than the area above the footer.
        scrollable = contentHeight > screenHeight - footerHeight;
        return true;
    }

    public void onEvent(short type, Object argument) {
        switch (type) {
        case 0:
            // Back first closes an open menu, then tries in-screen navigation, and only then
            // leaves the screen.
            if (openMenu != null) {
                openMenu = null;
                invalidate(false);
            } else if (!navigateBack()) {
                Lightpilot.back();
            }
            break;
        case 18:
            String username = usernameField.getText().trim();
            String password = passwordField.getText().trim();
            // Both trimmed fields must be non-empty. Otherwise a message is shown and no request
            // is sent.
            if (username.length() == 0 || password.length() == 0) {
                Lightpilot.showMessage(Strings.texts[5], Strings.texts[378], null);
            } else {
                Request r = Request.login(username, password, this);
                Lightpilot.startRequest(Strings.texts[269], r);
            }
            break;
        case 19:
            usernameField.setText("");
            passwordField.setText("");
            invalidate(false);
            break;
        }
    }

    public void onRequestDone(Request request, int requestId, Object response) {
        // The login response must be a Coordinate.
        PointOfInterest poi = new PointOfInterest((byte) 3, Strings.texts[33], null, (Coordinate) response);
        PlaceDetailScreen.showItem(poi, true, 0, getCommandId());
    }

    public void paint(Graphics g) {
        focusStyle = getFocusedWidget().getFocusStyle();
        super.paint(g);
    }

    public void onTimer(int id) {
        setFocus(usernameField);
    }
}
