/*
 * Wraps a java.util.logging Logger named after a class. It adds level-named logging methods and
 * helpers that return streams and zip files registered with LifetimeTracker, so that resources
 * left open can be reported. Each message method builds an OurLogRecord, which walks the current
 * stack to record the first caller outside NMLogger as the source. The record then goes to the
 * underlying Logger, which applies its own level filter. The two log(Level, ...) methods skip
 * OurLogRecord and go straight to the Logger. getLogger creates a new wrapper on every call, and
 * each wrapper holds nothing but its Logger.
 */
package com.prinodex.share;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Wrapper around JDK's Logger to be able to add behaviors.
 * E.g. tracing of resource close-es (ability to surface problems where some resource is left open).
 */
public class NMLogger
{
//********************************************************************************************
//  Dynamic vars
//********************************************************************************************	
	Logger	javaLogger;

//********************************************************************************************
//  Public
//********************************************************************************************	
	static public NMLogger getLogger(Class<?> clazz)
	{
		return new NMLogger(clazz);
	}

	public InputStream getLogged(String label, InputStream is)
	{
		return new LoggedInputStream(this, label, is);
	}

	public InputStream getLogged(Class<?> clazz, String resource)
	{
		// getResourceAsStream returns null when the resource is absent, and that null is returned
		// unwrapped, so callers must check for it.
		InputStream	stream = clazz.getResourceAsStream(resource);

		if (stream == null)
			return null;
		String	label = "Resource " + resource + " from " + clazz;
		return new LoggedInputStream(this, label, stream);
	}

	public FileInputStream getLoggedInputStream(final File f)
	throws FileNotFoundException
	{
		// Registration with LifetimeTracker happens only after the constructor has opened the
		// file, so a FileNotFoundException leaves nothing tracked.
		FileInputStream	fis = new FileInputStream(f)
		{
			@Override
			public void close() throws IOException
			{
				// The tracker is told only after the real close returns, so if super.close()
				// throws, the stream stays registered as open.
				super.close();
				LifetimeTracker.close(this);
			}
			@Override
			protected void finalize() throws Throwable
			{
				// Runs when the collector reclaims the stream, letting LifetimeTracker check that
				// close was called before super.finalize runs.
				LifetimeTracker.assertClosed(this);
				super.finalize();
			}
		};
		LifetimeTracker.open(f.toString(), fis);
		return fis;
	}

	public FileOutputStream getLoggedOutputStream(final File f)
	throws FileNotFoundException
	{
		return new FileOutputStream(f)
		{
			{
				// This instance initializer runs after the FileOutputStream constructor has opened
				// the file, so registration happens only on success, as in the input variant.
				LifetimeTracker.open(f.toString(), this);
			}
			@Override
			public void close() throws IOException
			{
				super.close();
				LifetimeTracker.close(this);
			}
			@Override
			protected void finalize() throws Throwable
			{
				LifetimeTracker.assertClosed(this);
				super.finalize();
			}
		};
	}

	public ZipFile getLoggedZipFile(File f)
	throws ZipException, IOException
	{
		return new LoggedZipFile(this, f);
	}

//********************************************************************************************
//  Internal
//********************************************************************************************	
	public NMLogger(Class<?> clazz)
	{
		javaLogger = Logger.getLogger(clazz.getName());
	}

//********************************************************************************************
//  Trace
//********************************************************************************************	
	public void entering(String method)
	{
		// Checking the level first skips building the message string when FINEST is off; the other
		// methods always build a record and leave filtering to the Logger.
		if (isTrace())
			trace("Entering '" + method + "'");
	}

	public void exiting(String method)
	{
		if (isTrace())
			trace("Exiting '" + method + "'");
	}

//********************************************************************************************
//  Detail
//********************************************************************************************	
	public boolean isDetail()
	{
		// detail and fine both log at FINE, debug and finer at FINER, and trace and finest at
		// FINEST, so each pair behaves the same.
		return isLoggable(Level.FINE);
	}

	public void detail(String msg)
	{
		LogRecord	lr = new OurLogRecord(Level.FINE, msg);
		javaLogger.log(lr);
	}

//********************************************************************************************
//  Debug
//********************************************************************************************	
	public boolean isDebug()
	{
		return isLoggable(Level.FINER);
	}

	public void error(String msg)
	{
		LogRecord	lr = new OurLogRecord(Level.SEVERE, msg);
		javaLogger.log(lr);
	}

	public void error(String msg, Throwable e)
	{
		LogRecord	lr = new OurLogRecord(Level.SEVERE, msg, e);
		javaLogger.log(lr);
	}

	public void debug(String msg)
	{
		LogRecord	lr = new OurLogRecord(Level.FINER, msg);
		javaLogger.log(lr);
	}

	public void debug(String msg, Throwable t)
	{
		LogRecord	lr = new OurLogRecord(Level.FINER, msg, t);
		javaLogger.log(lr);
	}

//********************************************************************************************
//  Trace
//********************************************************************************************	
	public boolean isTrace()
	{
		return isLoggable(Level.FINEST);
	}

	public void trace(String msg)
	{
		LogRecord	lr = new OurLogRecord(Level.FINEST, msg);
		javaLogger.log(lr);
	}

//********************************************************************************************
//  Info
//********************************************************************************************	
	public boolean isInfo()
	{
		return isLoggable(Level.INFO);
	}

	public void info(String msg)
	{
		LogRecord	lr = new OurLogRecord(Level.INFO, msg);
		javaLogger.log(lr);
	}

	public void severe(String msg)
	{
		LogRecord	lr = new OurLogRecord(Level.SEVERE, msg);
		javaLogger.log(lr);
	}

	public void warning(String msg)
	{
		LogRecord	lr = new OurLogRecord(Level.WARNING, msg);
		javaLogger.log(lr);
	}

	public void info(String msg, Throwable e)
	{
		LogRecord	lr = new OurLogRecord(Level.INFO, msg, e);
		javaLogger.log(lr);
	}

	public void severe(String msg, Throwable e)
	{
		LogRecord	lr = new OurLogRecord(Level.SEVERE, msg, e);
		javaLogger.log(lr);
	}

	public void warning(String msg, Throwable e)
	{
		LogRecord	lr = new OurLogRecord(Level.WARNING, msg, e);
		javaLogger.log(lr);
	}

	public void fine(String msg)
	{
		LogRecord	lr = new OurLogRecord(Level.FINE, msg);
		javaLogger.log(lr);
	}

	public void finer(String msg)
	{
		LogRecord	lr = new OurLogRecord(Level.FINER, msg);
		javaLogger.log(lr);
	}

	public void finest(String msg)
	{
		LogRecord	lr = new OurLogRecord(Level.FINEST, msg);
		javaLogger.log(lr);
	}

	/**
	* Same as java.util.logging.Logger.isLoggable().
	*/
	public boolean isLoggable(Level loggerLevel)
	{
		return javaLogger.isLoggable(loggerLevel);
	}

	class OurLogRecord extends LogRecord
	{
		public OurLogRecord(Level level, String msg)
		{
			super(level, msg);
			inferCaller();
		}

		public OurLogRecord(Level level, String msg, Throwable e)
		{
			// Delegating to the two-argument constructor keeps caller inference in one place; the
			// extra constructor frame sits below the NMLogger frame, so the lookup result is
			// unchanged.
			this(level, msg);
			setThrown(e);
		}

		private void inferCaller()
		{
			// Stack trace. NMLogger is excluded
			String				loggerClassName = NMLogger.class.getName();
			// The first loop skips the frames of this inner class (named NMLogger$OurLogRecord,
			// which does not equal NMLogger) until it reaches the first NMLogger frame. The second
			// loop then skips NMLogger frames and takes the next frame. For Foo.bar ->
			// NMLogger.info -> OurLogRecord constructor -> inferCaller, the source becomes
			// Foo.bar. If no NMLogger frame exists, ix reaches stack.length and the source is left
			// unset.
			StackTraceElement[]	stack = new Throwable().getStackTrace();
			int	ix;
			for (ix = 0; ix < stack.length; ix++)
			{
				StackTraceElement	frame = stack[ix];
				String				cname = frame.getClassName();
				if (cname.equals(loggerClassName))
					break;
			}
			for (; ix < stack.length; ix++)
			{
				StackTraceElement	frame = stack[ix];
				String				cname = frame.getClassName();
				if (!cname.equals(loggerClassName))
				{
					setSourceClassName(cname);
					setSourceMethodName(frame.getMethodName());
					return;
				}
			}
		}
    }

	public void log(Level level, String msg, Throwable thrown)
	{
		// Logs without OurLogRecord, so inferCaller is not applied to these records.
		javaLogger.log(level, msg, thrown);
	}

	public void log(Level level, String msg)
	{
		javaLogger.log(level, msg);
	}
}
