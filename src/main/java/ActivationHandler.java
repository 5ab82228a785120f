/*
 * Opens a confirmation form for a service request and, once activation is reported, tells the
 * listener and deletes the record store for that request. show must run first, because it stores
 * the listener and the key fields that onActivated reuses to rebuild the same store name through
 * SaveRecordManager.buildKey.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ActivationHandler {
    Notifier listener = null;
    String serviceCode;
    String content;
    String sequenceNo;
    int portNumber;

    /**
     * The boolean is not read. The "101" status code does not change the key, which is built only
     * from service code, content, sequence number and port.
     */
    public void onActivated(final boolean b) {
        this.listener.report(0, "Kế phí thành công");
        try {
            RecordStoreHandle.delete(SaveRecordManager.buildKey(this.serviceCode, this.content, this.sequenceNo, "101", this.portNumber));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void show(final MIDlet midlet, final String s, final String serviceCode, final String content, final int sequence, final int n2, final String s4, final String s5, final Notifier listener) {
        this.listener = listener;
        this.serviceCode = serviceCode;
        this.content = content;
        this.sequenceNo = "00";
        // Sequence number is always two digits
        if (sequence < 10) {
            // For example, 7 becomes "07".
            this.sequenceNo = new StringBuffer().append("0").append(sequence).toString();
        }
        else {
            this.sequenceNo = new StringBuffer().append(sequence).toString();
        }
        final int portNumber = 32270;
        this.portNumber = portNumber;
        final ActivationForm form = new ActivationForm(midlet, Display.getDisplay(midlet).getCurrent(), serviceCode, content, this.sequenceNo, portNumber, s4, s, s5);
        form.setHandler(this);
        Display.getDisplay(midlet).setCurrent(form);
    }
}
