// Stand-in for the game client, served as client.jar: a small window saying what it is.
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class GameClient {

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Game client");
            frame.add(new JLabel("Stand-in game client, started by the launcher", SwingConstants.CENTER));
            frame.setSize(360, 120);
            frame.setLocationRelativeTo(null);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setVisible(true);
        });
    }
}
