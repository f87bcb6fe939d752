package com.zallelia;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * The host's classic Bluetooth peers, played through Robolectric's RFCOMM socket shadow (which
 * connects at once and stands for every address, so one classic device at a time):
 * <ul>
 * <li>{@code bt-accept <address>}: the device accepts the app's RFCOMM connection; from then on each
 * write of the app prints as {@code bt-write <address> <hex>} (the host waits a moment for the first);</li>
 * <li>{@code bt-send <address> <hex>}: the device sends those bytes, and the app has a moment to
 * answer;</li>
 * <li>{@code bt-drop <address>}: the device drops the link.</li>
 * </ul>
 */
final class ClassicLines {

    private ClassicLines() {
    }

    static void register(Map<String, AppHost.Line> lines) {
        lines.put("bt-accept", ClassicLines::accept);
        lines.put("bt-send", ClassicLines::send);
        lines.put("bt-drop", (host, args) -> {
            // Closing the feeder ends the app's input stream, and the app sees that as the link
            // dropping. The app then has 100 ms to react.
            shadowOf(socket(args.trim())).getInputStreamFeeder().close();
            Thread.sleep(100);
        });
    }

    private static BluetoothSocket socket(String address) throws IOException {
        // getRemoteDevice accepts only upper-case addresses. The UUID does not matter because the
        // shadow stands for every address.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address.toUpperCase(Locale.ROOT))
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    private static void accept(AppHost host, String args) throws Exception {
        String address = args.trim();
        BluetoothSocket socket = socket(address);
        // The app gets up to 100 × 10 ms = 1 s to connect.
        for (int i = 0; i < 100 && !socket.isConnected(); i++) {
            Thread.sleep(10);
        }
        if (!socket.isConnected()) {
            host.print("bt " + address + " not connected by the app");
            return;
        }
        // Writes are counted before the pump starts, so the wait below is for the first new one.
        long answers = writes(host);
        InputStream written = shadowOf(socket).getOutputStreamSink();
        Thread pump = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                // read returns -1 at end of stream, which ends the loop.
                for (int n; (n = written.read(buffer)) > 0; ) {
                    host.print("bt-write " + address + " " + BleLines.hex(Arrays.copyOf(buffer, n)));
                }
            } catch (IOException e) {
                // the app's side of the link is gone
            }
        }, "bt-write");
        // A daemon thread does not keep the test JVM alive once the link never closes.
        pump.setDaemon(true);
        pump.start();
        awaitAnswer(host, answers);
    }

    /** Sends the bytes, then waits a moment for the app's answer. */
    private static void send(AppHost host, String args) throws Exception {
        String[] words = args.trim().split("\\s+");
        ShadowBluetoothSocket peer = shadowOf(socket(words[0]));
        // Writes are counted before feeding, so an answer that arrives fast is not missed.
        long answers = writes(host);
        peer.getInputStreamFeeder().write(BleLines.hex(words[1]));
        peer.getInputStreamFeeder().flush();
        awaitAnswer(host, answers);
    }

    /** Waits up to two seconds for a write of the app after the given count of writes, then a moment more. */
    private static void awaitAnswer(AppHost host, long answers) throws InterruptedException {
        // The wait is 200 × 10 ms = 2 s at most. The extra 100 ms lets the rest of a multi-part
        // answer arrive.
        for (int i = 0; i < 200 && writes(host) == answers; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
    }

    private static long writes(AppHost host) {
        // The output is locked while it is streamed, since the pump thread adds lines
        // concurrently.
        synchronized (host.output) {
            return host.output.stream().filter(line -> line.startsWith("bt-write")).count();
        }
    }
}
