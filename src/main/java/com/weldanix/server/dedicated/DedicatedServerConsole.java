/*
 * Gives the dedicated server one place to print output and collect operator commands, either in a
 * Swing window or from standard input. open uses the window only when a display is available, no
 * terminal is attached and the terminal was not forced. Commands from either source go into a
 * shared thread-safe queue, which the server drains through pollCommand. println always writes to
 * standard output, and in window mode it also appends to the text area on the Swing event thread.
 * The closed latch ties window shutdown to the server: closing the window while the server is
 * marked running queues a stop command instead, and awaitUserClose blocks until the window is
 * disposed or close runs.
 */
package com.weldanix.server.dedicated;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

final class DedicatedServerConsole implements AutoCloseable {
    private static final Color BACKGROUND = new Color(15, 27, 35);
    private static final Color PANEL = new Color(22, 39, 49);
    private static final Color FIELD = new Color(10, 20, 27);
    private static final Color BORDER = new Color(76, 111, 126);
    private static final Color TEXT = new Color(224, 236, 240);
    private static final Color ACCENT = new Color(242, 198, 70);

    private final boolean graphical;
    /**
     * Filled from the Swing event thread or the stdin reader thread and drained by the server
     * thread, so it must be a concurrent queue.
     */
    private final ConcurrentLinkedQueue<String> commands = new ConcurrentLinkedQueue<>();
    /**
     * Counted down when the window is disposed or close runs, and awaitUserClose waits on it;
     * extra countDown calls after it reaches zero have no effect.
     */
    private final CountDownLatch closed = new CountDownLatch(1);
    /**
     * Makes requestServerStop act only on the first window-close attempt, so repeated close clicks
     * queue just one stop command.
     */
    private final AtomicBoolean closeRequested = new AtomicBoolean();

    private JFrame frame;
    private JTextArea output;
    private JTextField commandField;
    private Thread inputThread;
    /**
     * Volatile because the server side writes it while the window listener reads it on the event
     * thread.
     */
    private volatile boolean serverRunning;

    private DedicatedServerConsole(boolean graphical) throws Exception {
        this.graphical = graphical;
        if (graphical) {
            // invokeAndWait runs createWindow on the event thread and waits for it, so frame,
            // output and commandField are set before the constructor returns and println can use
            // them.
            SwingUtilities.invokeAndWait(this::createWindow);
        } else {
            startTerminalInput();
        }
    }

    static DedicatedServerConsole open(boolean forceTerminal) throws Exception {
        // System.console() is null when the process has no interactive terminal; only then, with a
        // display present and terminal mode not forced, is the window used.
        boolean graphical = !forceTerminal
                && !GraphicsEnvironment.isHeadless()
                && System.console() == null;
        return new DedicatedServerConsole(graphical);
    }

    void setServerRunning(boolean serverRunning) {
        this.serverRunning = serverRunning;
    }

    /**
     * Non-blocking: returns the oldest queued command, or null at once when none is waiting.
     */
    String pollCommand() {
        return commands.poll();
    }

    void println(String message) {
        System.out.println(message);
        if (!graphical) {
            return;
        }
        // Swing components must be changed on the event thread, so the append is queued there;
        // moving the caret to the end keeps the view scrolled to the newest line.
        SwingUtilities.invokeLater(() -> {
            output.append(message + System.lineSeparator());
            output.setCaretPosition(output.getDocument().getLength());
        });
    }

    void printException(Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        // \R matches any line break, so each stack-trace line becomes its own println and appears
        // in both outputs.
        for (String line : stackTrace.toString().split("\\R")) {
            println(line);
        }
    }

    void awaitUserClose() throws InterruptedException {
        // In terminal mode there is no window to wait for, so it returns at once.
        if (!graphical) {
            return;
        }
        println("");
        println("Close this window when you are finished.");
        closed.await();
    }

    private void createWindow() {
        frame = new JFrame("Voxel 2 Dedicated Server");
        // Swing never closes the window by itself; the listener added below decides between asking
        // the server to stop and disposing the window.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.setMinimumSize(new Dimension(720, 460));
        frame.setSize(900, 600);
        frame.setLocationByPlatform(true);

        JPanel root = new JPanel(new BorderLayout(12, 12));
        root.setBackground(BACKGROUND);
        root.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));

        JLabel title = new JLabel("VOXEL 2 DEDICATED SERVER", SwingConstants.LEFT);
        title.setForeground(ACCENT);
        title.setFont(new Font("SansSerif", Font.BOLD, 20));
        root.add(title, BorderLayout.NORTH);

        output = new JTextArea();
        output.setEditable(false);
        output.setBackground(FIELD);
        output.setForeground(TEXT);
        output.setCaretColor(TEXT);
        output.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
        output.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JScrollPane scrollPane = new JScrollPane(output);
        scrollPane.setBorder(BorderFactory.createLineBorder(BORDER));
        scrollPane.getViewport().setBackground(FIELD);
        root.add(scrollPane, BorderLayout.CENTER);

        JPanel commandPanel = new JPanel(new BorderLayout(8, 0));
        commandPanel.setBackground(PANEL);
        commandField = new JTextField();
        commandField.setBackground(FIELD);
        commandField.setForeground(TEXT);
        commandField.setCaretColor(TEXT);
        commandField.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
        commandField.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER),
                BorderFactory.createEmptyBorder(8, 8, 8, 8)));

        JButton sendButton = new JButton("Send Command");
        sendButton.setBackground(new Color(45, 72, 84));
        sendButton.setForeground(TEXT);
        sendButton.setFocusPainted(false);
        sendButton.setBorder(BorderFactory.createLineBorder(ACCENT));

        commandField.addActionListener(event -> submitCommand());
        sendButton.addActionListener(event -> submitCommand());
        commandPanel.add(commandField, BorderLayout.CENTER);
        commandPanel.add(sendButton, BorderLayout.EAST);
        root.add(commandPanel, BorderLayout.SOUTH);

        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                // While the server runs, closing the window asks it to stop instead of closing immediately.
                if (serverRunning) {
                    requestServerStop();
                } else {
                    frame.dispose();
                    closed.countDown();
                }
            }
        });

        frame.setContentPane(root);
        frame.setVisible(true);
        commandField.requestFocusInWindow();
    }

    private void submitCommand() {
        // Whitespace is stripped and the field cleared even for blank input, and blank commands
        // are dropped; in terminal mode, by contrast, every line read is queued unchanged.
        String command = commandField.getText().strip();
        commandField.setText("");
        if (command.isBlank()) {
            return;
        }
        println("> " + command);
        commands.add(command);
    }

    private void requestServerStop() {
        if (!closeRequested.compareAndSet(false, true)) {
            return;
        }
        println("Stopping server safely...");
        // Disables the command field once a stop is requested; the literal stop command goes
        // through the same queue as typed commands.
        commandField.setEnabled(false);
        commands.add("stop");
    }

    private void startTerminalInput() {
        // A virtual thread blocks on readLine from System.in, and the loop ends when standard
        // input reaches end of stream and readLine returns null.
        inputThread = Thread.ofVirtual().name("voxel-server-console").start(() -> {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    commands.add(line);
                }
            } catch (Exception exception) {
                // An exception is reported only when the thread's interrupt flag is not set, so
                // failures that follow close interrupting the thread are not printed.
                if (!Thread.currentThread().isInterrupted()) {
                    System.err.println("Dedicated server console input stopped: " + exception.getMessage());
                }
            }
        });
    }

    @Override
    public void close() {
        if (inputThread != null) {
            inputThread.interrupt();
        }
        // In window mode, dispose and the latch release run on the event thread; otherwise the
        // latch is released directly so any waiter is freed.
        if (graphical && frame != null) {
            SwingUtilities.invokeLater(() -> {
                frame.dispose();
                closed.countDown();
            });
        } else {
            closed.countDown();
        }
    }
}
