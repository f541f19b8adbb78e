/*
 * Shows an alert as a scroll list holding the text as a single label, with the application's
 * shared Ok command attached. Choosing Ok hands control back through ConcreteApplication's
 * restoreAfterAlert; setSelectedIndex and setTimeout only record or ignore values.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public class AlertScreen extends ScrollList {
   private String text;
   private Image image;
   private AlertType type;
   private int selectedIndex = -2;

   public AlertScreen(String title, String text, Image image, AlertType type) {
      super(title);
      this.text = text;
      this.image = image;
      this.type = type;
      this.addLabel(text);
      this.setCommand(ConcreteApplication.instance.okCommand);
   }

   public void setSelectedIndex(int index) {
      this.selectedIndex = index;
   }

   public void dispatchCommand(Command command) {
      // Only the shared Ok command is acted on; any other command falls through and does nothing.
      if(command == ConcreteApplication.instance.okCommand) {
         ConcreteApplication.instance.restoreAfterAlert();
      }

   }

   /**
    * Every caller passes -2 (Alert.FOREVER): the alert waits for Ok.
    */
   public void setTimeout(int timeout) {
   }
}
