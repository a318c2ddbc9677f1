package au.gov.selreto.akm.utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Interface to the various methods to obtain file locks.
 */
public abstract class FileLockHandler {
	/**
	 * Mutable and public; not read by any code in this class.
	 */
	public static long TEST_STALE_DURATION_MILLIS = 0;

	/**
	 * Always builds a NativeFileLockHandler and acquires before returning, so a returned handler
	 * already holds its lock; blocks until acquired.
	 */
	public static final FileLockHandler create(final File fileToLock, final boolean readOnly) throws IOException {
		final FileLockHandler fileLockHandler;
		fileLockHandler = new NativeFileLockHandler(fileToLock, readOnly);

		fileLockHandler.doAcquire();

		return fileLockHandler;
	}
	
	/**
	 * Will wait to acquire the lock for the specified amount of time. Will fail
	 * if the attempt to acquire the lock takes longer than the specified amount
	 * of time.
	 */
	public static final FileLockHandler create(final File fileToLock, final boolean readOnly,
												final long timeout, final TimeUnit unit)
				throws TimeoutException, IOException {
		final FileLockHandler fileLockHandler;
		fileLockHandler = new NativeFileLockHandler(fileToLock, readOnly);

		// A TimeoutException here means no handler is returned, so the caller has nothing to
		// release.
		fileLockHandler.doAcquire(timeout, unit);

		return fileLockHandler;
	}
	
	/** Whether the lock was acquired in read-only mode at the point of creation. */
	protected AtomicBoolean m_isReadOnly;

	/** The file that is being locked. */
	protected final File m_fileToLock;

	protected abstract void doAcquire() throws IOException;

	protected abstract InputStream doGetInputStream() throws IOException;

	protected abstract OutputStream doGetOutputStream() throws IOException;

	protected abstract boolean doRelease();
	
	protected abstract void doAcquire(long timeout, TimeUnit unit) throws TimeoutException, IOException;

	/**
	 * Creates a new FileLockHandler.
	 * 
	 * @param fileToLock File - The file to lock.
	 * @param readOnly boolean if the lock should not restrict access to the
	 *        rest of the file or not - i.e. be read-only.
	 */
	protected FileLockHandler(final File fileToLock, final boolean readOnly) {
		// Subclass constructors run after this, so these fields are set before any subclass setup
		// uses them.
		m_isReadOnly = new AtomicBoolean(readOnly);
		m_fileToLock = fileToLock;
	}

	/**
	 * Returns an input stream that can be used to read the locked file.
	 * @return InputStream a stream for the locked file.
	 * @throws IOException if there was a problem creating the stream from the
	 * locked file.
	 */
	public final InputStream getInputStream() throws IOException {
		return doGetInputStream();
	}

	/**
	 * Returns an output stream that can be used to write to the locked file.
	 * @return OutputStream a stream for the locked file.
	 * @throws IOException if there was a problem creating the stream from the
	 * locked file.
	 */
	public final OutputStream getOutputStream() throws IOException {
		return doGetOutputStream();
	}

	/**
	 * Releases the lock on the file.
	 * @return boolean whether the release of the lock was successful.
	 */
	public final boolean release() {
		return doRelease();
	}

	/**
	 * Returns a flag indicating if the lock was obtained in read-only mode or
	 * not.
	 * @return boolean if the lock should be read-only or not.
	 */
	public boolean isReadOnly() {
		return m_isReadOnly.get();
	}
}
