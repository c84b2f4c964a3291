/*
 * Turns a text log file into a stream of event strings for the sensor framework: init must run
 * first, then open, then read, then close. init parses the XML property list into the path, the
 * record and end-of-file markers and the read policy. open finds the file and places the first
 * read offset, read returns up to a requested number of records, and close saves the offset to a
 * position file. Records are cut at a configurable marker, and runs of whitespace other than tabs
 * are squeezed to one space. A configured roll-up line is rewritten into the last event cached for
 * its host, with an event count and the roll-up's timestamp. In real-time mode each read reopens
 * the file from the byte offset lastReadPosition; in offline mode the one reader opened by open is
 * read through once.
 */
package com.lanretro.cas.ucf.sensors.syslogfile;

import com.lanretro.cas.ucf.collector.CollectorFactory;
import com.lanretro.cas.ucf.sensors.InitSensorException;
import com.lanretro.cas.ucf.sensors.OpenDeviceException;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.sensor.SensorModule;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts as its own FilenameFilter: getCurrentLogFile passes this object to File.list, so only names
 * that contain staticPartOfName are considered.
 */
public class SyslogFileSensor extends SensorModule implements FilenameFilter {
	
	private static final Logger log = LoggerFactory.getLogger(SyslogFileSensor.class);
	
    /**
     * Matches a syslog-style header: an optional '*', a three-letter month, the day, hh:mm:ss and
     * whitespace; group 1 is the rest of the line, which starts with the host. The match is not
     * anchored, so find can also hit a later stretch of the line.
     */
    private static final Pattern headerPatternHost = Pattern.compile("\\*?[a-zA-Z]{3}\\s+\\d{1,2}\\s+\\d{2}:\\d{2}:\\d{2}\\s+(.*)");
    /**
     * Splits a line into the optional '*' (group 1), the timestamp (group 2) and everything after
     * it (group 3), so updateEventDate can put another line's timestamp in place and keep the
     * rest.
     */
    private static final Pattern headerPatternDate = Pattern.compile("(\\*?)([a-zA-Z]{3}\\s+\\d{1,2}\\s+\\d{2}:\\d{2}:\\d{2})(\\s+.*)");
	
	private String initialReadPolicy = null;
	private String devicePath = null;
	private String staticPartOfName = null;
	private File deviceSource = null;
	/**
	 * Characters that close one record, matched in order; it defaults to the platform line
	 * separator, e.g. {'\n'} on Unix or {'\r','\n'} on Windows.
	 */
	private char[] endOfRecord = null;
	/**
	 * Holds the characters of a partly matched end marker until the match either completes, when
	 * they are dropped, or breaks, when they are copied into the record; init sizes it to
	 * endOfRecord.
	 */
	private char[] savedChars = null;
	private boolean realTimeMode= false;
	/**
	 * Cleared when a read finds nothing more; readEvents sets it again on each call when the file
	 * has grown, while offline mode leaves it cleared.
	 */
	private boolean moreToRead;
	private boolean logNameIsDynamic = false;
	private BufferedReader logToRead = null;
	private String encoding = null;
	
	private static final char DEFAULT_END_OF_FILE = (char) -1;
    private char endOfFileMarker = DEFAULT_END_OF_FILE;
    
    /**
     * Offset of the next unread unit: bytes in real-time mode and characters in offline mode.
     * recordPosition saves this value and open skips to it.
     */
    private long lastReadPosition = 0;  
    private String logFileName;

    private String positionFileName = null;
    /**
     * Set only by readLastPosition after it accepts a stored offset; while it is set under the
     * last-position policy with a static name, open keeps the existing deviceSource instead of
     * rebuilding it.
     */
    private boolean lastPositionFlag = false; 
    private boolean firstReadPlaced = false;
    /**
     * Queue of dynamic log files: element 0 is the file being read, and later ones were found to
     * be newer and are read after it.
     */
    private final List<File> logFiles = new ArrayList<>();

    /**
     * Last non-roll-up event text per host, used as the source when a roll-up line arrives; each
     * host has one entry, replaced by each new event from that host.
     */
    private Map<String, String> cachedEventMap = null;
    private String rollupEventDescription = null;
    private String rollupEventCountBeginningToken = null;
    private String rollupEventCountEndToken = null;
    
    public SyslogFileSensor(Settings config, Sink<Message> sink) throws Exception {
    	super(config, sink);
    }

    /**
     * Does nothing; close persists the read offset instead, through recordPosition.
     */
    @Override
	protected void writeCheckpoint() throws IOException {
	}

    private final String getInitialReadPolicy() { return initialReadPolicy; }

    private String getPositionFileName() { return positionFileName; }

    private void setPositionFileName(String recordFileName) { positionFileName = recordFileName; }

	/**
	 * Resets the settings to their defaults, reads the roll-up properties and each <property
	 * name=...> child of config, then derives the markers and the position file name. A property
	 * element without a text child is skipped, but its name attribute is read first, so an element
	 * without one throws. Throws when LogToMonitor is absent, and, for a dynamic name, when
	 * LogPath is not a directory.
	 */
	public void init(Element config) throws Exception {		
	    cachedEventMap = new HashMap<>();

		// A record ends at one platform line separator unless EndOfRecordMarker says otherwise.
		final String lineSeparator = System.getProperty("line.separator");
		endOfRecord = new char[lineSeparator.length()];
		lineSeparator.getChars(0, lineSeparator.length(), endOfRecord, 0);

		String isDynamicStr = "false";
		String realTimeStr = "false";
		encoding = null;
		String endOfRecordStr = "ENDOFLINE";
		String endOfFileStr = "EOF";
		
		lastPositionFlag = false;
		
		devicePath = ".";
		deviceSource = null;
		logFileName = null;
		initialReadPolicy = "END";
		
        // The roll-up settings come from the sensor properties, not from the XML; any that is left
        // unset stays null and turns off its part of roll-up handling.
        final Properties prop = sensorProperties.getProps();
        rollupEventDescription = prop.getProperty("rollupEventDescription");
        rollupEventCountBeginningToken = prop.getProperty("rollupEventCountBeginningToken");
        rollupEventCountEndToken = prop.getProperty("rollupEventCountEndToken");
        
		NodeList properties = config.getElementsByTagName("property");
		for (int i = 0; i < properties.getLength(); i++) {			
			String propertyName =	properties.item(i).getAttributes().getNamedItem("name").getNodeValue();

			Node item = properties.item(i);
			if (item != null) {
				Node child = item.getFirstChild();
				if (child != null) {
					String propertyValue = child.getNodeValue();
					
					switch (propertyName) {
						case Const.XML_LOG_PATH:						
							if (propertyValue != null) {
								devicePath = trimSemicolonAndDequote(propertyValue);
							} else {
								if (log.isDebugEnabled()) {
									log.debug("Log path is current directory");
								}
							}
							break;
						case Const.XML_LOG_TO_MONITOR:
							logFileName = propertyValue;
							break;
						case Const.XML_NAME_IS_DYNAMIC:
							isDynamicStr = propertyValue;
							break;
						case Const.XML_INITIAL_READ_POLICY:
							initialReadPolicy = propertyValue;
							break;
						case Const.XML_MONITOR_IN_REAL_TIME:
							realTimeStr = propertyValue;
							break;
						case Const.XML_FILE_ENCODING:						
							encoding = propertyValue;
							break;
						case Const.XML_END_OF_RECORD_MARKER:						
							endOfRecordStr = propertyValue; 
							break;
						case Const.XML_END_OF_FILE_MARKER:						
							endOfFileStr = propertyValue; 
							break;
						default :
							log.info("Invalid sensor property :" + propertyName);
							break;
					}
				}
			}
		}

        // The sensor name, '_' and the log name, with spaces turned into '_', are appended
        // straight to the collector directory string; e.g. sensor "fw 1" with log "sys.log" gives
        // fw_1_sys.log.
        setPositionFileName(CollectorFactory.getCollectorDir(sensorProperties.getCollector())
                            + getName().concat("_" + logFileName).replace(" ", "_"));

		if (logFileName == null) {
			log.error("LogToMonitor parameter is required");
			throw new Exception("no LogToMonitor parameter in sensor configuration file");
		}
		
		deviceSource = new File(devicePath, logFileName); 
		setRealTimeMode(isTrue(realTimeStr));

		// BLANKLINE ends a record at two separators in a row, e.g. "\n\n" on Unix, so single line
		// breaks stay inside the record and are squeezed to spaces. Any value other than ENDOFLINE
		// is parsed as hex bytes or used literally.
		if (endOfRecordStr.equalsIgnoreCase("BLANKLINE")) {
			final String twoLineSeparators = lineSeparator+lineSeparator;
			endOfRecord = new char[twoLineSeparators.length()];
			twoLineSeparators.getChars(0, twoLineSeparators.length(), endOfRecord, 0);
		} else if (!endOfRecordStr.equalsIgnoreCase("ENDOFLINE")) {
			setHexEndOfRecordMarker(endOfRecordStr);
		}
		
		// NULL makes a 0 char end the data, EOF keeps only the physical end of the file, and
		// anything else is parsed as a single hex byte.
		if (endOfFileStr.equalsIgnoreCase("NULL")) {
			endOfFileMarker = (char)(0);
		} else if (!endOfFileStr.equalsIgnoreCase("EOF")) {
			setHexEndOfFileMarker(endOfFileStr);
		}
		
		// With a dynamic name, LogToMonitor becomes a substring that file names must contain, and
		// LogPath must be an existing directory to scan.
		if (isDynamicStr.equalsIgnoreCase("true")) {
			logNameIsDynamic = true;
			staticPartOfName = logFileName;

			if (devicePath == null) {
				log.error("no LogPath parameter in sensor configuration file");
				throw new InitSensorException("no LogPath parameter in sensor configuration file");
			}

			File dirRef = new File(devicePath);

			if (!dirRef.isDirectory()) {
				log.error("LogPath parameter in sensor configuration file is not a directory");
				throw new InitSensorException("LogPath parameter in sensor configuration file is not a directory");
			}
		}
		// Must follow every change to endOfRecord above, because the readers index savedChars up
		// to the marker's length.
		savedChars = new char[endOfRecord.length];

		moreToRead = true;
	}

	/**
	 * Drops one trailing ';' and then matching outer quotes, e.g. "/var/log"; gives /var/log.
	 * Returns null for null.
	 */
	private static String trimSemicolonAndDequote(String propertyValue) {
		if (propertyValue != null) {
			if (propertyValue.endsWith(";")) {
				propertyValue = propertyValue.substring(0, propertyValue.length() - 1);
			}
			return dequote(propertyValue);
		}
		return null;
	}
	/**
	 * Parses one byte value. When '0x' is present, in any case, exactly four characters starting
	 * there are decoded, so "EOF=0x1A" gives 26; otherwise the whole trimmed text goes to
	 * Integer.decode, so "26" or "#1A" also give 26. Values outside 0..255 are masked to the low
	 * byte, e.g. 300 becomes 44 and -1 becomes 255. Any parse failure, including fewer than two
	 * digits after 0x, is logged and leaves the marker unchanged.
	 */
	private void setHexEndOfFileMarker(String endOfFileStr) {
		try {
			if (log.isDebugEnabled()) {
				log.debug("EndOfFileMarker: [" + endOfFileStr +"]");
			}
			String hexValue = null;
			final int startOfOx = endOfFileStr.toLowerCase().indexOf("0x");
			if (startOfOx >= 0) {
				final int endOfOx = startOfOx + 4;
				hexValue = endOfFileStr.substring(startOfOx, endOfOx);				
			} else {
				hexValue = endOfFileStr.trim();
			}
			int i = Integer.decode(hexValue);
			if (i < 0 || i > 255) {
				int fixedMarker = (i & 0xFF);
				log.error("Incorrect value of the end of file marker specified: ["
						+hexValue+"] parsed into int value "+i+
						": the value expected to be positive number in range 0..255 inclusive. The marker value fixed to be [" + 
						fixedMarker+"]");
				i = fixedMarker;
			}
			if (i < 0 || i > 255) {
				throw new AssertionError("marker was not correctly defined or fixed: " + i);
			}
			endOfFileMarker = (char)i;
		} catch (Exception parseEx) {
			log.error("Exception parse hex values to use as end marker:", parseEx);
		}
	}
	
	/**
	 * Collects, in order, each lowercase '0x' with the two characters after it and turns each into
	 * one char, so "0x0D0x0A" gives {13, 10}. Text without '0x' is used literally, e.g. "|||"
	 * gives three '|' chars. Byte.decode accepts only -128..127, so a value such as 0x80 throws,
	 * and the whole string is then used literally, as on any other parse error.
	 */
	private void setHexEndOfRecordMarker(String endOfRecordStr) {
		try {
			if (log.isDebugEnabled()) {
				log.debug("EndOfRecordMarker: "+endOfRecordStr);
			}
			final Vector<String> hexValList = new Vector<>();
			final int strLength = endOfRecordStr.length();
			int startOfOx = endOfRecordStr.indexOf("0x");
			while (startOfOx != -1) {
				final int endOfOx = startOfOx + 4;			
				final String hexValue = endOfRecordStr.substring(startOfOx, endOfOx);
				hexValList.add(hexValue);
				// Stops once the four characters reach the end of the text; a trailing '0x' with
				// fewer than two digits makes substring throw into the catch.
				if (endOfOx < strLength) {
					startOfOx = endOfRecordStr.indexOf("0x", endOfOx);
				} else {
					startOfOx = -1;
				}
			}
			
			final int listSize = hexValList.size();
			if (listSize > 0) {
				endOfRecord = new char[listSize];
				for (int i = 0; i < listSize; i++) {
					// remove(0) takes the values front to back, in step with the index i.
					endOfRecord[i] = (char) (byte) Byte.decode(hexValList.remove(0));
				}
			} else {
				endOfRecord = new char[endOfRecordStr.length()];
				endOfRecordStr.getChars(0, endOfRecordStr.length(), endOfRecord, 0);
			}
		} catch (Exception parseEx) {
			log.error("Exception parse hex values to use as end marker", parseEx);
			endOfRecord = new char[endOfRecordStr.length()];
			endOfRecordStr.getChars(0, endOfRecordStr.length(), endOfRecord, 0);
		}
	}
	
	/**
	 * True for any name that contains staticPartOfName anywhere, e.g. "app.log" accepts app.log,
	 * app.log.1 and old-app.log.2.
	 */
	public boolean accept(File dir, String filename) {
		return filename.indexOf(staticPartOfName) != -1;
	}

	/**
	 * Saves the offset first, then closes the offline reader. In real-time mode logToRead is null,
	 * and the empty catch absorbs the exception that close on it throws.
	 */
	public void close() {
	    recordPosition();
        try {
            logToRead.close();
            logToRead = null;
        } catch (Exception e) {
        }
        
	}

    public final boolean isRealTime() { return realTimeMode; }

	private void setRealTimeMode(boolean realTimeMode) { this.realTimeMode = realTimeMode; } 
	
	/**
	 * These count consecutive opens that found no file or a missing file. Each count is reset by
	 * the other case or by a success, so each message is logged once per run of failures.
	 */
	private int nullMessageCount = 0;
	private int notExistMessageCount = 0;
	/**
	 * Returns true when reading can start and false when no file is there yet, so the call can be
	 * repeated; throws OpenDeviceException when the file's directory is missing. On the first
	 * success it places the initial offset. In offline mode it then opens the reader and skips to
	 * lastReadPosition; in real-time mode it opens nothing, since each read reopens the file.
	 */
	public boolean open() {
		// A dynamic name is resolved again on every open. A static one is rebuilt each time,
		// except under the last-position policy once a stored offset has been accepted.
		if (logNameIsDynamic) {
			deviceSource = getCurrentLogFile();

			if (log.isDebugEnabled()) {
				log.debug("File dynamic path=\"" + devicePath + "\", name=\"" + logFileName +
						"\", result path=\"" + (deviceSource != null ? deviceSource.getAbsolutePath() : "null") + "\"");	    
			}

		} else if (!lastPositionFlag || !getInitialReadPolicy().equalsIgnoreCase(Const.XML_LAST_POSITION_POLICY)) {
			deviceSource = new File(devicePath, logFileName);

			if (log.isDebugEnabled()) {
				log.debug("File static path=\"" + devicePath + "\", name=\"" + logFileName +
						"\", result path=\"" + deviceSource.getAbsolutePath() + "\"");	    
			}
		}
		if (deviceSource == null) {
			if (nullMessageCount == 0) {
				log.info("Log directory " + devicePath + " doesn't contain any valid log files. " +
						"Waiting for new log files...");
			}
			nullMessageCount++;
			notExistMessageCount = 0;
			return false;	    
		}
		
		// A null or missing parent directory is not waited for, unlike a missing file: it throws
		// below.
		if (deviceSource.getParentFile() != null && deviceSource.getParentFile().exists()) {
	          
			if(!deviceSource.exists()) {
			    if (notExistMessageCount == 0) {
				    log.info("Log file \""+ deviceSource.getAbsolutePath() + "\" doesn't exist. " +
				    		"Waiting for log file...");
			    }
				nullMessageCount = 0;
				notExistMessageCount++;
				return false;
			}
			
			nullMessageCount = 0;
			notExistMessageCount = 0;
			if(getInitialReadPolicy() != null && !firstReadPlaced) {
			    // Runs on the first successful open only; later opens go on from the position
			    // reached.
			    initializeFirstReadPostion(getInitialReadPolicy()); 
			    firstReadPlaced = true;
			}
			
			if(!isRealTime()) {
			    if (log.isDebugEnabled()) {
			        log.debug("Opening file: " + deviceSource +" in offline mode");
			    }
			    
			    try {
			    	logToRead = new BufferedReader( newFileReader(deviceSource, encoding) );
			        // Skips counted characters, in step with how readOffline advances
			        // lastReadPosition. A short skip means the file now ends before the saved
			        // offset, so the offline loop reads nothing from it.
			        if (lastReadPosition != 0 && moreToRead) {
			        	long skipResult = logToRead.skip(lastReadPosition);
			        	if (skipResult < lastReadPosition) {
			        		moreToRead = false;
			        	}
			            log.info("Skipped " + lastReadPosition + " bytes in file \"" + deviceSource +"\"");
			        }
			        log.info("The parameter file \"" + deviceSource + "\" opened for reading");
			    } catch(Exception e) {
			    	log.error("Exception opening log ", e);
			    	return false;
			    }
			} else {
                if (log.isDebugEnabled()) {
                    log.debug("Opening file: "+ deviceSource +" in real time mode");
                }
			}
			return true;
		} else {
			String msg = "Log file directory(" + deviceSource.getParentFile()+ ") doesn't exist.";
			log.error(msg);
			throw new OpenDeviceException(msg);
		}
	}

	/**
	 * Returns a Vector of event strings from the reader of the current mode, or null instead of an
	 * empty collection when nothing was read.
	 */
	public Collection read(int maxEventsToReturn) throws Exception {
		Vector rawEvents;
		
		if(isRealTime()) {
			rawEvents = readInRealTime(maxEventsToReturn);
		} else {
			rawEvents = readOffline(maxEventsToReturn);
		}
		
		if (rawEvents != null && rawEvents.size() > 0) {
		    return rawEvents;
		} else {
		    return null;
		}
	}

	/**
	 * Fills one vector across files. It reads the current file first; then, while the quota is not
	 * met and a newer file is queued, it drops the head file, starts the next one at offset 0 and
	 * reads on. E.g. with maxEventsToReturn 100, 30 events from the old file and one newer file
	 * queued, up to 70 more come from the new file.
	 */
	private Vector readInRealTime(int maxEventsToReturn) {
		final Vector<String> eventVector = new Vector<>();
		int numEventsToFetch = maxEventsToReturn;

		if (logNameIsDynamic) {
			deviceSource = getCurrentLogFile();
		} 

		readEventsFromFile(numEventsToFetch, eventVector, deviceSource);

		numEventsToFetch = maxEventsToReturn - eventVector.size();
		while (numEventsToFetch > 0 && logFiles.size() > 1) {
		    if (log.isDebugEnabled()) {
		        log.debug("Removing file " + logFiles.get(0));
		    }

		    // The head is dropped only when another file follows it, so the last file stays queued
		    // and is read again as it grows.
		    logFiles.remove(0);
			lastReadPosition = 0;
			deviceSource = logFiles.get(0);

			readEventsFromFile(numEventsToFetch, eventVector, deviceSource);

			numEventsToFetch = maxEventsToReturn - eventVector.size();
		}

		return eventVector;
	}

    /**
     * Opens the file for this call only and closes it again, so a rotation or deletion between
     * calls is seen. A null file adds nothing; I/O errors are logged, and the events already added
     * stay in the vector.
     */
    private void readEventsFromFile(final int maxEventsToReturn, final Vector<String> eventVector, final File file) {
	    try {
		    if (file == null) {
		    	return;
		    }
		    
		    try (RandomAccessFile raf = new RandomAccessFile(file,"r")) {
		        checkFileSize(raf);
		        readEvents(raf, maxEventsToReturn, eventVector);
		    }
		} catch (final UnsupportedEncodingException uee) {
            log.error("Unsupported encoding! " + uee.getMessage());
        } catch(final FileNotFoundException ex) {
            log.warn("Input file ("+file.getAbsolutePath()+")not found ");
        } catch(final IOException ioe) {
            log.error("IOException occurred: " + ioe.getMessage());
        }
    }


    /**
     * Growable byte buffer, reused for each record, so that a record's bytes can be decoded with
     * the file encoding in one step.
     */
    private static class ByteArray {
        int size;
        byte[] data;
        
        ByteArray(final int initialCapacity) {
            data = new byte[initialCapacity];
            size=0;
        }
        public void add(final byte byteToAdd) {
            ensureCapacity(size+1);
            data[size++] = byteToAdd;

        }
        /**
         * Returns the whole backing array; only the first size() bytes belong to the current
         * record.
         */
        public byte[] getBytes() {
            return data;
        }

        public int size() { return size; }
        public void clear() { size=0; }
        
        private void ensureCapacity(final int neededCapacity) {
            if (neededCapacity > data.length) {
                byte[] oldData = data;
                // Grows by at least 1024 bytes, e.g. from 1024 to 2048 when the 1025th byte
                // arrives, and copies only the used part.
                data = new byte[Math.max(neededCapacity,data.length+1024)];
                System.arraycopy(oldData, 0, data, 0, size);
            }
        }
        
    }
	/**
	 * Reads records from lastReadPosition until maxEventsToReturn records are counted, the data
	 * ends or an empty record is found. Each byte is compared with endOfRecord; a partial match is
	 * held in savedChars and copied into the record if it breaks, while a completed marker is left
	 * out of the record. Relies on checkFileSize having just run on the same file.
	 */
	private void readEvents(final RandomAccessFile reader, final int maxEventsToReturn, final Vector<String> eventVector) throws IOException {

		int eventsRetrieved = 0;

		// Set by checkFileSize when the file length equals the offset, meaning no bytes have been
		// added since the last call.
		if (isFileUnchanged) {
			moreToRead = false;
			return;
		} else {
			moreToRead = true;
		}

		if (lastReadPosition!=0) {	  		
			reader.seek(lastReadPosition);
		}

		final ByteArray lineBuffer = new ByteArray(1024);

		while (moreToRead && eventsRetrieved < maxEventsToReturn) {
		    lineBuffer.clear();
		    final long recordStart = lastReadPosition;
	  		char oneChar = (char) reader.read();
	  		lastReadPosition++;
	  		int endOfRecordIndex = 0;
	  		int savedCharIndex = 0;
	  		boolean reachedEndMarker = false;
	  		boolean previousWasWhiteSpace = false;
	  		
	  		while (!reachedEndMarker) { // loop until completed event or end of file
	  			if (isEndOfData(oneChar)) { 
					break;
				}
				// E.g. with marker {'\r','\n'}: '\r' raises the index to 1 and is saved. A '\n'
				// after it completes the marker; any other char flushes the saved '\r' into the
				// record as a space.
				if (oneChar == endOfRecord[endOfRecordIndex]) { // keep checking
					endOfRecordIndex++;
					if (endOfRecordIndex > endOfRecord.length-1) {
						reachedEndMarker = true;
					}
					savedChars[savedCharIndex] = oneChar;
					savedCharIndex++;
				} else { // not end marker
					endOfRecordIndex = 0;
					// Log file might have more then 1 space chars between fields. 
					// Need to replace these spaces by 1 to make ease of parsing effort.
					if (savedCharIndex > 0) {	  							  						
						// The saved marker characters turned out to be data, so they go into the
						// record under the same whitespace squeezing.
						for (int j = 0; j < savedCharIndex; j++) {
						    if (isWhitespace(savedChars[j])) {
						        if (!previousWasWhiteSpace) {
						            lineBuffer.add((byte)' ');
						            previousWasWhiteSpace = true;
						        }
                            } else {
                                lineBuffer.add((byte)savedChars[j]);
                                previousWasWhiteSpace = false;
                            }
						}
						savedCharIndex = 0;
					}
					if (isWhitespace(oneChar)) {
					    if (!previousWasWhiteSpace) {
					        lineBuffer.add((byte)' ');
					        previousWasWhiteSpace = true;
					    }
                    } else {
					    lineBuffer.add((byte)oneChar);
					    previousWasWhiteSpace = false;
                    }
				} 
				// After a full marker no byte is read ahead, so the next record starts right after
				// the marker.
				if (!reachedEndMarker) {
					oneChar = (char) reader.read();
					lastReadPosition++;
				}
	  		} // end while

            // The read that hit end of data advanced the counter without consuming a record byte,
            // so step back. The next call then resumes at the same offset, and a configured
            // end-of-file marker is read again rather than skipped. A record the writer has not
            // ended yet is read again, whole, on a later call, unless a newer file follows this one.
            if ( isEndOfData(oneChar) ) {
                lastReadPosition--;
                if (logFiles.size() <= 1) {
                    lastReadPosition = recordStart;
                    lineBuffer.clear();
                }
            }
			
			// An empty buffer means either end of data or a record with only its marker, e.g. a
			// blank line under ENDOFLINE. Both stop this call, and the blank line's marker stays
			// consumed.
			if (lineBuffer.size() > 0) {
			    // Each read() returns one byte 0..255 and the byte cast keeps it, so multibyte
			    // sequences of the FileEncoding (UTF-8 by default) are rebuilt intact here.
			    final String lineOfText = new String(lineBuffer.getBytes(), 0, lineBuffer.size(), encoding != null ? encoding : "UTF-8");
                final String eventStr = checkIfRollupEvent(lineOfText);
                if (eventStr != null) {
                    eventVector.addElement(eventStr);
                }
				// Counted even when a roll-up line yields null and adds nothing to the vector.
				eventsRetrieved++;
			} else {
				moreToRead = false;
			}
		}

	}

	/**
	 * Shared with readEvents, so checkFileSize must run first on the same file for the flag to be
	 * current.
	 */
	private boolean isFileUnchanged = false;
	/**
	 * Compares the file's length with the saved offset. A shorter file has been cut or replaced,
	 * so reading restarts at 0; an equal length means there is nothing new to read.
	 */
	private void checkFileSize(final RandomAccessFile file) throws IOException {
		final long fileLength = file.length();
		isFileUnchanged = false;
		// Check whether the file was truncated
		if (fileLength < lastReadPosition) { 
			lastReadPosition = 0;
			log.warn("File has been truncated: "+deviceSource);
		} else if (fileLength == lastReadPosition) {
		    isFileUnchanged = true;
		}
	}
	
	/**
	 * Places lastReadPosition before the first read. The End policy moves it to the end of the
	 * file, or, with a custom end-of-file marker, to the first such marker. The last-position
	 * policy restores the saved offset, and any other policy leaves it at 0, the start of the
	 * file.
	 */
	private void initializeFirstReadPostion(String policy) {
		if (policy.equalsIgnoreCase("End")) {
			if (log.isDebugEnabled()) {
				log.debug("Initial read will be from end of the file, logNameIsDynamic: {}, path: {}", logNameIsDynamic, devicePath);
			}
			if (logNameIsDynamic) {
				deviceSource = getCurrentLogFile();
			}
			
			if (deviceSource != null) {
				try (RandomAccessFile logFileRAF = new RandomAccessFile(deviceSource,"r")) {
				    // With no custom marker the data ends at the physical end of the file, so the
				    // file length is the offset.
				    if (endOfFileMarker == DEFAULT_END_OF_FILE) {
				        lastReadPosition = logFileRAF.length();
				    } else {
				       long fileLength =  logFileRAF.length();
				       int c = 0;
				       // Scans from the start to the first marker byte or to the end of the file.
				       // E.g. for bytes a b c 0x1A x with marker 0x1A, the pointer stops at 4 and
				       // the step back below gives 3, so reading resumes at the marker.
				       if (fileLength > 0) {
    				       do {
    				            c = logFileRAF.read();
    				       } while ( c >=0 && c != endOfFileMarker );
				       }
		               lastReadPosition = logFileRAF.getFilePointer();
		               // c starts at 0, so for an empty file with the NULL marker the > 0 check
		               // keeps the offset at 0.
		               if (c == endOfFileMarker && lastReadPosition > 0) {
		            	   lastReadPosition--;
		               }
				    }
				    if (log.isDebugEnabled()) {
				    	log.debug("Last Read Position: " + lastReadPosition);
				    }
				} catch (Exception ex) {
					log.error("Exception getting initial offset", ex);
				}
			}
		} else if (policy.equalsIgnoreCase(Const.XML_LAST_POSITION_POLICY)) {
			if (logNameIsDynamic) {
				deviceSource = getCurrentLogFile();
			}
			if (deviceSource != null) {
				// readLastPosition returns -1 when no saved offset applies; only a positive value
				// replaces the offset, and otherwise the offset is left as it is.
				long pos = readLastPosition();	
				if(pos > 0) {
				    lastReadPosition = pos; 
				}
				if (log.isDebugEnabled()) {
					log.debug("Set LastTimePosition to {} deviceSource: {}",pos, deviceSource);
				}
			}
		} else {
			log.info("Initial read will be from the beginning");	       
		}
	}

	/**
	 * Scans LogPath through accept and returns the head of logFiles, or null when no file is
	 * queued. The first scan queues only the newest match by modification time. Later scans
	 * compare each match with the head's time and append every newer one that is not yet queued,
	 * in the order File.list gives, so several rotated files can queue up.
	 */
	private File getCurrentLogFile() { 
		final File dirRef = new File(devicePath);
		final String[] fileList = dirRef.list(this);

		File fileRef;
		long currModTime;
		long timeToBeat = 0;

		if (logFiles.size() > 0) {
			File file = logFiles.get(0);
			// This bar stays at the head's time for the whole loop; it is not raised by each newer
			// file found.
			timeToBeat = file.lastModified();

			for  (int i = 0; i < fileList.length; i++) {
				fileRef = new File(devicePath, fileList[i]);
				currModTime = fileRef.lastModified();

				if (currModTime > timeToBeat) {
					if (log.isDebugEnabled()) {
						log.debug("New file name FOUND: " + fileRef.getAbsolutePath());
					}
					// File.equals compares paths, so a file that is already queued is not added
					// twice.
					if (!logFiles.contains(fileRef)) {
						logFiles.add(fileRef);
						if (log.isDebugEnabled()) {
						    log.debug("Added file "+ fileRef.getAbsolutePath());
						}

						log.info("Log file rolled over to " + fileRef.getAbsolutePath());
					}
				}
			}
		} else { // first load 
		    File newestFile = null;
			for (String fileName : fileList) {
				fileRef = new File(devicePath, fileName);
				currModTime = fileRef.lastModified();

				// The test is strictly greater, so with equal times the first listed file wins,
				// and a file whose lastModified is 0, as it is for a file that no longer exists,
				// is never picked.
				if (currModTime > timeToBeat) {
					timeToBeat = currModTime;
					newestFile = fileRef;
				}
			}
			if(newestFile != null) {
                logFiles.add(newestFile);
                if (log.isDebugEnabled()) {
                    log.debug("Newest file "+ newestFile.getAbsolutePath());
                }
			}
		}
		// fileNotFoundCount limits the message to the first scan in a run of empty scans.
		if (logFiles.size() == 0) {
		    if (fileNotFoundCount == 0) {
    			log.info("Unable to find the new dynamic file name.");
		    }
		    fileNotFoundCount++;
			return null;
		} else {
		    fileNotFoundCount = 0;
		    return logFiles.get(0);
		}
	}
		
	private int fileNotFoundCount = 0;

	/**
	 * Offline counterpart of readEvents: it reads chars from the reader opened by open, with the
	 * same marker matching and whitespace squeezing, and also ends a record at -1 or a 0 char. A
	 * record with no content ends reading: moreToRead is cleared, and close saves the offset and
	 * closes the reader, so an offline file is read through once.
	 */
	private Vector readOffline(int maxEventsToReturn) {
		StringBuilder buffer  = new StringBuilder();
		final Vector<String> entryVector = new Vector<>();
		int oneChar;
		int savedCharIndex = 0;
		int endOfRecordIndex;
		boolean reachedEndMarker;
		boolean previousWasWhiteSpace;

		try {
		    int entriesRead = 0;

		    while (moreToRead && entriesRead < maxEventsToReturn) {
		        buffer.delete(0, buffer.length());
		        oneChar = logToRead.read();
		        lastReadPosition++;
		        endOfRecordIndex = 0;
		        reachedEndMarker = false;
		        previousWasWhiteSpace = false;

		        // A 0 char ends the record whatever the end-of-file marker is.
		        while (!reachedEndMarker && (oneChar != -1 && oneChar != 0)) { 
					if  (oneChar == endOfRecord[endOfRecordIndex]) { // keep checking
						endOfRecordIndex++;
						if (endOfRecordIndex > endOfRecord.length-1) {
							reachedEndMarker = true;
						}
						savedChars[savedCharIndex] = (char) oneChar;
						savedCharIndex++;
					} else { // not end marker
						endOfRecordIndex = 0;
						// Log file might have more then 1 space chars between fields. 
						// Need to replace these spaces by 1 to make ease of parsing effort.
						if (savedCharIndex > 0) {	  							  						
							for (int j = 0; j < savedCharIndex; j++) {
							    if (isWhitespace(savedChars[j])) {
							        if (!previousWasWhiteSpace) {
							            buffer.append(" ");
							            previousWasWhiteSpace = true;
							        }
							        // skip whitespaces if already has the previousWasWhiteSpace
							    } else {
							        buffer.append(savedChars[j]);
							        previousWasWhiteSpace = false;
							    }
							}
							savedCharIndex  = 0;
						}
						if (isWhitespace((char)oneChar)) {
						    if (!previousWasWhiteSpace) {
						        buffer.append(" ");
						        previousWasWhiteSpace = true;
						    }
						} else {
						    buffer.append((char)oneChar);
						    previousWasWhiteSpace = false; 
						}
					} 
					
					if (!reachedEndMarker) {
						oneChar = logToRead.read();
						lastReadPosition++;
					}
		        } // end inner while

		        // Steps back over the read that ended the data; for a 0 char this happens only
		        // when the end-of-file marker is NULL, since isEndOfData otherwise ignores 0.
		        if (isEndOfData((char)oneChar)) { // exit 
		            lastReadPosition--;
		        }

		        // savedCharIndex is a method local shared by all records of this call, so it is
		        // reset here, and savedChars is wiped with it.
		        savedCharIndex = 0; 
		        //cleanSavedChars
		        Arrays.fill(savedChars, '\0');

		        String lineOfText = null;

		        if (buffer.length() > 0) {
		            lineOfText = buffer.toString();	  
		            
		            if (log.isDebugEnabled()) {
		                log.debug("Raw event from the log: " + lineOfText); 
		            }   
		        } else {
                    lineOfText = null;
		        }

		        
		        if (lineOfText != null) {
		            if (lineOfText.length() > 0) {
		                String eventStr = checkIfRollupEvent(lineOfText);
		                if (eventStr != null) {
		                    entryVector.addElement(eventStr);
		                }

		                // Counted even when a roll-up line yields null.
		                entriesRead++;
		            }
		        } else {
		            moreToRead = false;
		            close();
		        }
		    } // end outer while

		} catch (IllegalArgumentException iae) {
			// These failures come back as indicator events instead of being thrown, so the caller
			// finds them in the returned vector.
			entryVector.addElement("ExceptionThrown Indicator:IllegalArgumentException");
		} catch (IOException ioe) {
			log.warn(ioe.getMessage());
		} catch (SecurityException se) {
		    entryVector.addElement("ExceptionThrown Indicator:SecurityException");
		}

		return entryVector;
	}

	private boolean isEndOfData(char inChar) {
		return  ( inChar == endOfFileMarker || inChar == DEFAULT_END_OF_FILE );
	}
	
    /**
     * Writes one property: the key is lastReadPosition as a decimal string and the value is the
     * current file's absolute path, e.g. 5120=/var/log/app.log, with Properties escaping. The file
     * is opened, and so emptied, before the null check, so with no current file the position file
     * is left empty, which readLastPosition treats as no position. For a dynamic name
     * getCurrentLogFile runs again here and may queue newer files.
     */
    private void recordPosition() {
        if(getPositionFileName() == null) {
            return;
        }

        String recordFileName = getPositionFileName();

        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(recordFileName))) {
            Properties props = new Properties(); 
            final File currentLogFile;
            if (logNameIsDynamic) {
            	currentLogFile = getCurrentLogFile();
            } else {
            	currentLogFile = deviceSource;
            }
            if (currentLogFile != null) {
	            props.put(String.valueOf(lastReadPosition), currentLogFile.getAbsolutePath()); 
	            props.store(os, "Last read position");
	            log.info("Record the reading position in "+recordFileName+", " +
	            		lastReadPosition + " "+ currentLogFile.getAbsolutePath());
            } else if (log.isDebugEnabled()) {
            	log.debug("Record the reading position not required because current log file is null");
            }
        } catch (Throwable exception) {
            log.warn("can't write the record file ", exception);
        }
    }

    /**
     * Returns the saved offset, or -1 when there is no position file (an empty one is then
     * created), when it cannot be read or is empty, or when its offset is not positive or was
     * saved for another file. Only the first property name is used, in line with the single entry
     * recordPosition writes.
     */
    private long readLastPosition() {

        if(getPositionFileName() == null) {
            return -1;
        }

        String recordFileName = getPositionFileName();

        if (log.isInfoEnabled()) {
            log.info("Read the last reading position from "+ recordFileName);
        }

        File recFile = new File(recordFileName);

        if (!recFile.exists()) {
            try {
                recFile.createNewFile();
            } catch(IOException ioe) {
                log.warn("Failed to create the record file - " + recordFileName + " exception: " + ioe.getMessage());
            }
            return -1;
        } 
 
        Properties props = new Properties();

        try (FileInputStream in = new FileInputStream(recFile)) {
            props.load(in);
        } catch(FileNotFoundException fnf) {
            log.error("Not found the record file - " + recordFileName + " exception: " + fnf.getMessage());
            return -1;
        } catch(IOException ioe) {
            log.error("can't read the record file - " + recordFileName + " exception: " + ioe.getMessage());
            return -1;
        }


        Enumeration e = props.propertyNames();

        if(e == null || !e.hasMoreElements()) {
            return -1;
        }

        String pStr = (String) e.nextElement();

        if(pStr == null) {
            return -1;
        }

        // The key is the offset itself, as recordPosition writes it.
        long p = Long.parseLong(pStr);

        String logName = props.getProperty(pStr);
        // The offset is used only when it is positive and was recorded for the same file as
        // deviceSource, however LogPath names it. Only then is lastPositionFlag set.
        if (p > 0 && deviceSource != null
                && new File(logName).toPath().normalize().equals(deviceSource.getAbsoluteFile().toPath().normalize())) { 
        	
            lastPositionFlag = true;

            if (log.isInfoEnabled()) {
            	log.info("Got the previous position " + p +" from "+ recFile);
            }

            return p;
        }
        if (log.isInfoEnabled()) {
        	log.info("different log name, old one: \"" +logName+"\", new one: \""+(deviceSource != null ? deviceSource.getPath(): null)+"\"");
        }
        return -1;
    }
    
    /**
     * Returns the event to emit, or null. A line that is not a roll-up is cached for its host and
     * returned unchanged. A roll-up line is replaced by the host's cached event plus " event_ct
     * N", with the roll-up's timestamp; e.g. cached "Mar 3 10:00:00 hostA sshd: fail" and roll-up
     * "Mar 3 10:05:00 hostA last message repeated 4 times", with description "repeated" and tokens
     * "repeated" and "times", give "Mar 3 10:05:00 hostA sshd: fail event_ct 4". Without a cached
     * event for the host it returns null.
     */
    private String checkIfRollupEvent(String newEvent) {
        String returnEvt = null;

        if (newEvent == null) {
            throw new NullPointerException();
        }

        String eventHost = extractHost(newEvent);

        if (!isRollupEvent(newEvent)) {
            cachedEventMap.put(eventHost, newEvent);
            returnEvt = newEvent;
        } else {
            if (cachedEventMap != null) {
                int count = getRollupEventCount(newEvent);
                returnEvt = appendEventCountToCachedEvent(count, eventHost);
                if (returnEvt == null) {
                    log.warn("Can't retrieve rollup event for message: '" + newEvent + "'");
                } else {
                    returnEvt = updateEventDate(newEvent, returnEvt);
                }
            }
        }

        return returnEvt;
    }
	
	/**
	 * Takes the word right after the syslog timestamp as the host, e.g. "Mar 3 10:00:00 hostA
	 * sshd: x" gives hostA. A line without such a header, or with nothing after the host, maps to
	 * "localhost", so all such lines share one cache entry.
	 */
	private static String extractHost(final String inputEvent) {
		final Matcher matcherHost = headerPatternHost.matcher(inputEvent);
		if(matcherHost.find()) {
			final int hostBeginIndex = matcherHost.start(1);
			final int hostEndIndex = inputEvent.indexOf(" ", hostBeginIndex+1);
			if (hostBeginIndex > 0 && hostEndIndex > hostBeginIndex) {
				return inputEvent.substring(hostBeginIndex, hostEndIndex);
			}
		}
		return "localhost";
	}

	/**
	 * Joins the cached event's leading '*' and tail with the new event's timestamp; when either
	 * line lacks the header, the cached event is returned with its own date.
	 */
	private static String updateEventDate(final String newEvent, final String cachedEvent) {
		if (newEvent != null && cachedEvent != null) {
			final Matcher matcherNew = headerPatternDate.matcher(newEvent);
			final Matcher matcherCached = headerPatternDate.matcher(cachedEvent);

			if (matcherNew.find() && matcherCached.find()
					&& matcherNew.groupCount() > 2 && matcherCached.groupCount() > 2) {
				return matcherCached.group(1) + matcherNew.group(2) + matcherCached.group(3);
			}
		}

		log.warn("Can't update the date for the roll-up event: \"" + cachedEvent + "\" Original date used.");

		return cachedEvent;
	}

    /**
     * Returns null when the host has no cached event yet.
     */
    private String appendEventCountToCachedEvent(int count, String eventHost) {
        final String cachedEvent = cachedEventMap.get(eventHost);
        if (cachedEvent != null) {
            final StringBuilder builder = new StringBuilder(cachedEvent);
            builder.append(" event_ct ");
            builder.append(count);
            return builder.toString();
        }

        return null;
    }

    /**
     * A plain substring test; with no rollupEventDescription configured, no line counts as a
     * roll-up.
     */
    private boolean isRollupEvent(final String event) {

        if (rollupEventDescription != null && event.indexOf(rollupEventDescription) != -1 ) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Reads the number between the begin token and the end token, or up to the end of the line
     * when no end token is set; e.g. begin "repeated" and end "times" on "... repeated 4 times"
     * give " 4 ", which trims to 4. A missing token yields 0, and text that is not a number makes
     * Integer.parseInt throw.
     */
    private int getRollupEventCount(final String s) {
        if (rollupEventCountBeginningToken == null) {
            return 0;
        }
        
        int start = s.indexOf(rollupEventCountBeginningToken);
        
        if (start == -1) {
            return 0;
        }

        start += rollupEventCountBeginningToken.length();
       
        int end;
        
        if (rollupEventCountEndToken == null) {
            end = s.length();
        } else {
            end = s.indexOf(rollupEventCountEndToken);
        }
        
        if (end == -1) {
            return 0;
        }

        final String count = s.substring(start, end);
       
        return Integer.parseInt(count.trim());
    }
    
    /**
     * These setters replace the values init read from the sensor properties; a later init reads
     * the properties again and overwrites them.
     */
    public void setRollupEventCountBeginningToken(final String rollupEventCountBeginningToken) {
        this.rollupEventCountBeginningToken = rollupEventCountBeginningToken;
    }
    
    public void setRollupEventCountEndToken(final String rollupEventCountEndToken) {
        this.rollupEventCountEndToken = rollupEventCountEndToken;
    }
    
    public void setRollupEventDescription(final String rollupEventDescription) {
        this.rollupEventDescription = rollupEventDescription;
    }

    private static boolean isWhitespace(char c) {
        // all whitespace chars except for TAB, which is kept as is
        return (Character.isWhitespace(c) && c != '\t') ;
    }

    /**
     * Accepts true, 1, yes or on in any case; anything else, including null, is false.
     */
    private static boolean isTrue(String value) {
        return  "true".equalsIgnoreCase(value)     ||
                "1".equalsIgnoreCase(value)        ||
                "yes".equalsIgnoreCase(value)      ||
                "on".equalsIgnoreCase(value)
                ;
    }
    private static Reader newFileReader(File file, String encoding) throws IOException {
        // Uses the FileEncoding, or the platform default charset when none is set.
        return encoding != null ? new InputStreamReader(new FileInputStream(file), encoding) : new InputStreamReader(new FileInputStream(file));
    }

    /**
     * Strips one pair of matching single or double quotes around the whole value, e.g. 'C:/logs'
     * gives C:/logs; a lone quote or a mismatched pair is left as it is.
     */
    private static String dequote(String s) {
       if (s.length() >= 2 && s.charAt(0) == s.charAt(s.length() -1) && (s.charAt(0) == '\'' || s.charAt(0) == '"') ) {
    	   return s.substring(1, s.length()-1);
       }
       
       return s;
    }

}
