package au.gov.selreto.akm.utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileLock;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Native lock handler that uses Java's file lock.
 */
class NativeFileLockHandler extends FileLockHandler {
	/** The file lock used to lock the file. */
	private FileLock m_fileLock;

	/** Access to the random access file used to implement InputStream/OutputStream. */
	private RandomAccessFile m_randomAccessFile;

	/**
	 * Creates a NativeFileLockHandler.
	 * @param fileToLock File the file to be locked.
	 * @param readOnly boolean if the file to be locked will be read-only.
	 * @throws IOException if the RandomAccessFile failed to be created.
	 */
	NativeFileLockHandler(final File fileToLock, final boolean readOnly) throws IOException {
		super(fileToLock, readOnly);

		// Read-only opens with "r" so the later shared lock works; an exclusive lock needs "rw".
		// Either mode throws if the file is missing in "r".
		if (readOnly) {
			m_randomAccessFile = new RandomAccessFile(m_fileToLock, "r");
		} else {
			m_randomAccessFile = new RandomAccessFile(m_fileToLock, "rw");
		}
	}

	/**
	 * Does the work to acquire the lock.
	 * @throws IOException if there is a problem obtaining the lock.
	 */
	@Override
	protected void doAcquire() throws IOException {
		// NOTE: The size is explicitly set to Long.MAX_VALUE so that the lock
		// also covers any region the file grows into while the lock is held.
		m_fileLock = m_randomAccessFile.getChannel().lock(0, Long.MAX_VALUE, m_isReadOnly.get());
	}
	
	/**
	 * Will wait to acquire the lock for the specified amount of time. Will fail
	 * if the attempt to acquire the lock takes longer than the specified amount
	 * of time.
	 * <p/>
	 * For detailed documentation on the method in the parent class, see
	 * {@link FileLockHandler#doAcquire(long, TimeUnit)}.
	 */
	@Override
	protected void doAcquire(final long timeout, final TimeUnit unit) throws TimeoutException, IOException {
		// On timeout the file is closed, which stops the daemon thread waiting for the lock or
		// releases the lock it took after the wait ran out.
		final FutureTask<Void> futureTask;
		
		final Callable<Void> callable = new Callable<Void>() {
			public Void call() throws IOException {
				// NOTE: The size is explicitly set to Long.MAX_VALUE so that the lock
				// also covers any region the file grows into while the lock is held.
				m_fileLock = m_randomAccessFile.getChannel().lock(0, Long.MAX_VALUE, m_isReadOnly.get());
				
				return null;
			}
		};
		
		futureTask = new FutureTask<Void>(callable);

		// The lock is acquired on a separate thread so that the wait can time out.
		final Thread lockThread = new Thread(futureTask);
		// Daemon so a thread still blocked on the lock does not keep the JVM alive.
		lockThread.setDaemon(true);
		lockThread.start();
		
		try {
			futureTask.get(timeout, unit);
		} catch (TimeoutException e) {
			LoggingUtilities.log(LoggingUtilities.Level.WARNING, getClass(), "Timed out acquiring lock. [timeout=" + timeout + unit + "]", e);
			m_randomAccessFile.close();
			throw e;
		} catch (Exception e) {
			LoggingUtilities.log(LoggingUtilities.Level.WARNING, getClass(), "Couldn't acquire lock on file [" + m_fileToLock.getAbsolutePath() + "]", e);
			// Wrapping keeps only the message text; the original cause is logged above but not
			// chained.
			throw new IOException("Couldn't acquire lock on file. Error Message: " + e.getMessage());
		}
	}

	/**
	 * Creates an Input Stream that wraps a RandomAccessFile.
	 * @see FileLockHandler#doGetInputStream()
	 */
	@Override
	protected InputStream doGetInputStream() throws IOException {
		// Each new stream starts from the file start; input and output share one file pointer, so
		// interleaving them moves each other's position.
		m_randomAccessFile.seek(0);

		return new InputStream() {
			@Override
			public int available() throws IOException {
				// Reports zero even when bytes remain, so callers must read until -1 instead of
				// relying on this.
				return 0;
			}

			// Empty on purpose: closing the wrapper must not close the shared file, which
			// doRelease closes.
			@Override
			public void close() throws IOException {
			}

			@Override
			public synchronized void mark(final int readlimit) {
			}

			@Override
			public boolean markSupported() {
				return false;
			}

			@Override
			public int read() throws IOException {
				return m_randomAccessFile.read();
			}

			@Override
			public int read(final byte[] buffer, final int off, final int len) throws IOException {
				return m_randomAccessFile.read(buffer, off, len);
			}

			@Override
			public int read(final byte[] buffer) throws IOException {
				return m_randomAccessFile.read(buffer);
			}

			@Override
			public synchronized void reset() throws IOException {
			}

			@Override
			public long skip(final long n) throws IOException {
				// The cast truncates counts above Integer.MAX_VALUE, and skipBytes stops at end of
				// file.
				return m_randomAccessFile.skipBytes((int)n);
			}
		};
	}

	/**
	 * Creates an Output Stream that wraps a RandomAccessFile.
	 * @see FileLockHandler#doGetOutputStream()
	 */
	@Override
	protected OutputStream doGetOutputStream() throws IOException {
		// Writes start at offset zero of the emptied file, so shorter content leaves no old
		// trailing bytes in place.
		m_randomAccessFile.setLength(0);
		m_randomAccessFile.seek(0);

		return new OutputStream() {
			@Override
			public void close() throws IOException {
			}

			@Override
			public void flush() throws IOException {
			}

			@Override
			public void write(final byte[] buffer, final int off, final int len) throws IOException {
				m_randomAccessFile.write(buffer, off, len);
			}

			@Override
			public void write(final byte[] buffer) throws IOException {
				m_randomAccessFile.write(buffer);
			}

			@Override
			public void write(final int b) throws IOException {
				m_randomAccessFile.write(b);
			}
		};
	}

	/**
	 * Releases the lock held.
	 * @see FileLockHandler#doRelease()
	 */
	@Override
	protected boolean doRelease() {
		// Throws NullPointerException if called before a lock was acquired, though the finally
		// still closes the file.
		try {
			m_fileLock.release();
			return true;
		} catch (ClosedChannelException e) {
			final String message = "Could not release the file lock from the file: " + m_randomAccessFile.toString() + " because the stream was already closed.";
			LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), message, e);
		} catch (IOException e) {
			final String message = "Could not release the file lock from the file: " + m_randomAccessFile.toString();
			LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), message, e);
		} finally {
			try {
				// The file is closed whether or not the release worked, so a handler cannot be
				// reused after release.
				m_randomAccessFile.close();
			} catch (IOException e) {
				final String message = "Could not close the file: " + m_randomAccessFile.toString();
				LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), message, e);
			}
		}

		// Reached only when release threw; success returns true from inside the try.
		return false;
	}
}
