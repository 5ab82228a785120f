import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The confirm screen of a charge. OK builds the charge SMS from the provider's codes, keeps it in
 * SaveRecordManager's store and sends it; back returns to the purchase menu. Either way the
 * previous screen comes back and the handler's listener hears the answer.
 */
public final class ActivationForm extends Form implements CommandListener {
    private final MIDlet midlet;
    private final Displayable previous;
    private final String serviceCode;
    private final String content;
    private final String sequenceNo;
    private final int port;
    private final String modelId;
    private final Command ok = new Command("Xác nhận", Command.OK, 1);
    private final Command back = new Command("Trở về", Command.BACK, 1);
    private ActivationHandler handler;

    public ActivationForm(MIDlet midlet, Displayable previous, String serviceCode, String content, String sequenceNo, int port, String s4, String s, String s5) {
        super(s4);
        this.midlet = midlet;
        this.previous = previous;
        this.serviceCode = serviceCode;
        this.content = content;
        this.sequenceNo = sequenceNo;
        this.port = port;
        this.modelId = s5;
        append(s);
        addCommand(ok);
        addCommand(back);
        setCommandListener(this);
    }

    public void setHandler(ActivationHandler handler) {
        this.handler = handler;
    }

    public void commandAction(Command c, Displayable d) {
        // The previous screen comes back before either branch, so OK and back both leave this
        // form.
        Display.getDisplay(midlet).setCurrent(previous);
        // Any command but ok counts as a cancel and reports code 1 with no text.
        if (c != ok) {
            handler.listener.report(1, null);
            return;
        }
        // Where the codes are absent sms stays null and SmsCodes' message says why.
        SaveData sms = null;
        // The default text for a send that fails after the codes were built without error.
        String text = "Kế phí thất bại";
        try {
            sms = SmsCodes.buildSms(serviceCode, content, sequenceNo, modelId);
            // The record is stored before the send, so it is kept whether or not the send
            // succeeds.
            SaveRecordManager.saveData(sms, serviceCode, content, sequenceNo, "101", port);
        }
        catch (IllegalArgumentException ex) {
            text = ex.getMessage();
        }
        // The send runs after a caught exception too, with sms still null; only a true result
        // reaches the handler.
        if (BillingStub.send(sms, port)) {
            handler.onActivated(true);
        }
        else {
            handler.listener.report(1, text);
        }
    }
}
