package app.socket;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The blocking FIFO of commands that a connection thread takes from.
 */
public class CommandQueue extends LinkedBlockingQueue<IoCommand> {
}
