// Stand-in for the terminal's hardware barcode scanner driver (not served by any registry): there
// is no scanner here, so stopScan and release do nothing.
package a.b;

public class ScanDevice {

    public ScanDevice() {
    }

    public void stopScan() {
    }

    public void release() {
    }
}
