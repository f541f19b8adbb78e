import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Shows the text as a single item, with okCommand as its only command.
 */
public class AlertScreen extends ScrollList {
   private String text;
   private Image image;
   private AlertType type;
   private int selectedIndex = -2;
   /**
    * -2 (Alert.FOREVER) waits for Ok; a positive value closes the alert after that many ms.
    */
   private int timeout = -2;

   public AlertScreen(String title, String text, Image image, AlertType type) {
      super(title);
      this.text = text;
      this.image = image;
      this.type = type;
      this.addLabel(text);
      // setCommand picks the left or right soft key from okCommand's type.
      this.setCommand(ConcreteApplication.instance.okCommand);
   }

   public void setSelectedIndex(int index) {
      this.selectedIndex = index;
   }

   /**
    * Only okCommand does anything here: it closes the alert. No listener is called.
    */
   public void dispatchCommand(Command command) {
      if(command == ConcreteApplication.instance.okCommand) {
         ConcreteApplication.instance.restoreAfterAlert();
      }

   }

   public void setTimeout(int timeout) {
      this.timeout = timeout;
   }

   public boolean handleKey(byte type, int key, int digit) {
      // Ticks carry the elapsed ms in key.
      if(type == 2 && timeout > 0) {
         timeout -= key;
         if(timeout <= 0) {
            dispatchCommand(ConcreteApplication.instance.okCommand);
         }
         return true;
      }
      return super.handleKey(type, key, digit);
   }
}
