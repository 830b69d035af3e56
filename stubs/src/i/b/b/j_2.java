/*
 * Stand-in for the USB serial library that the app was built with (its serial interface, under
 * the shrunk name the app calls). No registry serves that library; only the read callback is here.
 */
package i.b.b;

public class j_2 {
    public interface g_2 {
        void a(byte[] data);
    }
}
