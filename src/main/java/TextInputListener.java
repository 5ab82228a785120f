/*
 * Handles a text-entry form's commands by label. "Xác nhận" with non-empty text reports it to
 * callback with code 0 and returns to the game screen; "Trở về" returns without reporting.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class TextInputListener implements CommandListener{
	TextField textField = null;
	Form form = null;
	Notifier callback;

	public final void commandAction(Command command, Displayable displayable) {
		if(command.getLabel().equals("Xác nhận")) {
			// Empty input leaves the form showing.
			if(this.textField.getString() != null && !this.textField.getString().equals("")) {
				this.callback.report(0, this.textField.getString());
				GameScreen2.instance.setScreen(GameScreen2.instance);
			}
		} else if(command.getLabel().equals("Trở về")) {
			GameScreen2.instance.setScreen(GameScreen2.instance);
		}
	}
}
