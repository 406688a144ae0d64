/*
 * Talks to a USB GPIO device through a native layer by writing fixed 16-byte feature commands and
 * reading each reply back into the same buffer. Callers get a process-wide instance from
 * Instance(), which picks the forensic subclass when the unit is recognized as one. Getters read
 * one bit of reply byte 6 for power and buttons. Setters build a set-feature command. Writes and
 * reads are serialized on an operation lock, and RunServerCommand also waits until the
 * client-operation flag clears before it marks a server operation as running. A write failure
 * counter and a lazy re-initialization keep the native link usable after errors.
 */
package DalmeTix.GPIO;

import DalmeTix.System.DeviceRecognizer;

import Common.AtolaLogger;
import Common.Helper;

import Communication.BinaryDataFormatter;

import java.io.IOException;
import java.util.Hashtable;

/*
 * Wrapper for basic GPIO functionality
 */
public class GPIOMediator
{
	protected static final String C_LIBRARY_NAME = "GPIO";
	
    protected static final int DISKSENSE_GPIO_VENDOR_ID = 0xA71A;
    public static final int DISKSENSE_GPIO_PRODUCT_ID = 0xF330;
    protected static final int READ_ENDPOINT_1 = 0x81;
    protected static final int WRITE_ENDPOINT_1 = 0x1;
    protected static final char GPIO_FIRST_SIGN = 'G';
    protected static final char GPIO_SECOND_SIGN = 'C';
    protected static final byte GET_FEATURE_COMMAND = 3;
    protected static final byte SET_FEATURE_COMMAND = 4;
    protected static final byte POWER_FEATURE = 0;
    protected static final byte POWER2_FEATURE = 9;
    protected static final byte BUTTON_FEATURE = 4;
    protected static final byte UNIT_READY_FEATURE = 14;
    protected static final int DEFAULT_GPIO_TIMEOUT = 1000;
    public static final int GPIO_COMMON_READ_WRITE_SIZE_LIMIT = 200;
    public static final int GPIO_COMMON_READ_MEASURE_SIZE_LIMIT = 1300;
    protected static final int FEATURE_COMMAND_SIZE = 16;
    protected static final int MAX_CONSECUTIVE_ERROR_COUNT = 2;

    protected boolean __IsInitialized;
    
    protected final BinaryDataFormatter __Formatter = new BinaryDataFormatter();
    
    /**
     * The instance is volatile so that the double-checked read in Instance() sees a fully
     * constructed object.
     */
    protected static volatile GPIOMediator __Instance;
    protected static final Object __InstanceLock = new Object();
    
    protected final Object __OperationLock = new Object();
    
    /**
     * These two flags coordinate server-side commands with client operations: RunServerCommand
     * spins while the client flag is set, and it holds the server flag for the length of one
     * write/read pair.
     */
    private volatile boolean __IsClientOperationPerforming;
    private volatile boolean __IsServerOperationPerforming;
    private final Object __ServerClientOperationLock;    
    
    /**
     * Each map holds one reusable command buffer per thread, so concurrent callers never share a
     * buffer that a reply is being read into.
     */
    protected static Hashtable<Thread, byte[]> __ThreadToGetButtonStatusCommandMap =
            new Hashtable<Thread, byte[]>();

    protected static Hashtable<Thread, byte[]> __ThreadToSourcePowerCommandMap =
            new Hashtable<Thread, byte[]>();

    protected static Hashtable<Thread, byte[]> __ThreadToTargetPowerCommandMap =
            new Hashtable<Thread, byte[]>();

    protected int __ProductId;
    protected int __ConsecutiveErrors;
    protected boolean __IsInitializationErrorLogged;
    /**
     * Updated by UsbBulkRead whenever a reply carries the write-protection feature.
     */
    protected volatile boolean __IsWriteProtectedSource;
        
    /**
     * Only sets up the flags and lock; it does not initialize the native layer, which the boolean
     * overload does.
     */
    public GPIOMediator() throws GPIOException, IOException
    {
    	SetServerOperationPerforming(false);
    	SetClientOperationPerforming(false);
    	__ServerClientOperationLock = new Object();
    }

    public GPIOMediator(boolean dsEthernetConstructor) throws GPIOException, IOException
    {
        this();
        __ProductId = GPIOMediator.DISKSENSE_GPIO_PRODUCT_ID;
        Initialize();
    }

    protected void Initialize()
    {
        int result = Native.Initialize(DISKSENSE_GPIO_PRODUCT_ID, DISKSENSE_GPIO_VENDOR_ID);
        
        // Native.Initialize reports success as 0. A successful initialization clears the logged
        // flag, so the next failure after it is logged again.
        __IsInitialized = result == 0;
    	if (__IsInitialized)
    		__IsInitializationErrorLogged = false;
    }
    
    protected byte[] CreateGetFeatureCommand(byte featureId)
    {
        byte[] command = new byte[FEATURE_COMMAND_SIZE];
        UpdateCommandFields(command, featureId);
        
        return command;
    }
    
    /**
     * Synchronized on the instance, so only one server command runs at a time. The write result is
     * ignored and the read's result is returned. On return, command holds the device's reply.
     */
    protected synchronized int RunServerCommand(byte[] command)
    {
    	if (command == null)
            throw new IllegalArgumentException("command");
    	int result;
    	try
    	{
    		EnableServerOperationPerforing();

            UsbBulkWrite(DISKSENSE_GPIO_PRODUCT_ID, WRITE_ENDPOINT_1, command, FEATURE_COMMAND_SIZE, DEFAULT_GPIO_TIMEOUT);
            result = UsbBulkRead(DISKSENSE_GPIO_PRODUCT_ID, READ_ENDPOINT_1, command, FEATURE_COMMAND_SIZE,
                DEFAULT_GPIO_TIMEOUT);
    	}
    	finally
    	{
    		// Clearing in finally keeps a thrown read, for example when GPIO is not initialized,
    		// from leaving the server flag set, which would block other code waiting on it.
    		SetServerOperationPerforming(false);
    	}
    	return result;
    }

    /**
     * Polls with short sleeps until no client operation is running. The flag is checked and then
     * set without a lock, so only the synchronized RunServerCommand keeps server callers from
     * overlapping.
     */
    protected void EnableServerOperationPerforing()
    {
		while (__IsClientOperationPerforming)
			Helper.ThreadSleep(0, 100000);
		
		SetServerOperationPerforming(true);
    }

    protected boolean IsWriteProtectionCommand(byte[] bytes)
    {
        if (bytes.length < 6)
            return false;
        // Byte 5 holds the feature id, so this matches any reply whose feature is 6.
        return bytes[5] == 6;
    }
    
    protected void UpdateCommandFields(byte[] command, byte featureId)
    {
        command[0] = GPIO_FIRST_SIGN;
        command[1] = GPIO_SECOND_SIGN;
        command[3] = 1;
        command[4] = GET_FEATURE_COMMAND;
        command[5] = featureId;
        // Bytes 6 to 15 are zeroed because a reused buffer still holds the previous reply's
        // payload.
        for (int i = 6; i < FEATURE_COMMAND_SIZE; i++)
            command[i] = 0;
    }
    
    /**
     * The native reply starts with a length integer followed by the payload at offset 4. The
     * payload is copied into bytes, the cursor skips it, and a trailing integer is returned as the
     * result.
     */
    protected int GetResults(byte[] jniResult, byte[] bytes)
    {
    	int result;
    	
    	// The formatter keeps a deserialization cursor across calls, so access is locked and the
    	// cursor is reset before release.
    	synchronized (__Formatter)
    	{
    		int arraySize = __Formatter.TakeIntegerBytes(jniResult);
            System.arraycopy(jniResult, 4, bytes, 0, arraySize);
            __Formatter.IncreaseDeserializationCursor(arraySize);
            result = __Formatter.TakeIntegerBytes(jniResult);
            __Formatter.Reinitialize();
    	}
    	
    	return result;
    }

    /**
     * Allocates a buffer on a thread's first call and reuses it afterwards, rewriting its header
     * and clearing its payload each time.
     */
    protected byte[] GetFeatureCommand(byte featureId, Hashtable<Thread, byte[]> threadToCommandMap)
    {
        Thread currentThread = Thread.currentThread();
        
        byte[] result = threadToCommandMap.get(currentThread);
        if (result == null)
        {
            result = CreateGetFeatureCommand(featureId);
            threadToCommandMap.put(currentThread, result);
        }
        else
        {
            UpdateCommandFields(result, featureId);
        }
        return result;
    }
    
    protected byte[] GetButtonStatusCommand()
    {
        return GetFeatureCommand(BUTTON_FEATURE, __ThreadToGetButtonStatusCommandMap);
    }

    protected byte[] GetSourcePowerCommand()
    {
        return GetFeatureCommand(POWER_FEATURE, __ThreadToSourcePowerCommandMap);
    }

    protected byte[] GetTargetPowerCommand()
    {
        return GetFeatureCommand(POWER2_FEATURE, __ThreadToTargetPowerCommandMap);
    }

    /**
     * Unlike the get-feature buffers, this allocates a fresh array on each call, leaving bytes 6
     * to 15 at zero for the caller to fill.
     */
    protected byte[] SetFeatureCommand(byte featureCode)
    {
        byte[] command = new byte[FEATURE_COMMAND_SIZE];
        command[0] = GPIO_FIRST_SIGN;
        command[1] = GPIO_SECOND_SIGN;
        command[3] = 1;
        command[4] = SET_FEATURE_COMMAND;
        command[5] = featureCode;
        
        return command;
    }

    protected void SetFeature(byte featureCode, byte value)
    {
        byte[] command = SetFeatureCommand(featureCode);
        command[6] = value;
        PerformUsbCommand(command);
    }

    /**
     * Calls the bulk write and read directly, so it skips RunServerCommand's instance lock and its
     * wait on the client flag.
     */
    protected void PerformUsbCommand(byte[] command)
    {
        UsbBulkWrite(DISKSENSE_GPIO_PRODUCT_ID, WRITE_ENDPOINT_1, command, FEATURE_COMMAND_SIZE, DEFAULT_GPIO_TIMEOUT);
        UsbBulkRead(DISKSENSE_GPIO_PRODUCT_ID, READ_ENDPOINT_1, command, FEATURE_COMMAND_SIZE, DEFAULT_GPIO_TIMEOUT);
    }
    
    protected byte GetCommandResult(byte[] command)
    {
        // Integer division gives 200 / 32 = 6, so the result byte is command[6], the first payload
        // byte.
        return command[GPIO_COMMON_READ_WRITE_SIZE_LIMIT / 32];
    }

    protected byte[] GetButtonStatus()
    {
        byte[] command = GetButtonStatusCommand();
        RunServerCommand(command);
        return command;
    }
    
    public static GPIOMediator Instance()
    {
        // Double-checked locking: the unlocked check avoids the lock once an instance exists, and
        // the locked check stops two threads from both constructing one.
        if (__Instance == null)
        {
            synchronized (__InstanceLock)
            {
                if (__Instance == null)
	            {
	                try
	                {
	                    // If construction throws, the error is logged, null is returned, and the
	                    // next call tries again.
	                    __Instance = DeviceRecognizer.IsForensicUnit() ? new ForensicGPIOMediator() : new GPIOMediator(true);
	                }
	                catch(GPIOException ex)
	                {
	                    AtolaLogger.WriteCritical(ex);
	                }
	                catch(IOException ex)
	                {
	                    AtolaLogger.WriteCritical(ex);
	                }
	            }
            }
        }
        return __Instance;
    }
    
    public final int UsbBulkWrite(int gpioProductId, int endPoint, byte[] bytes, int size, int timeOut)
    {
    	synchronized (__OperationLock)
    	{
	        if (bytes == null)
	            throw new IllegalArgumentException("bytes");
	        
	        // Without initialization, this logs only the first failure, retries Initialize, and
	        // returns -1 without writing.
	        if (!__IsInitialized)
	        {
	        	if (!__IsInitializationErrorLogged)
	        	{
	        		AtolaLogger.WriteCritical("Unable to do GPIO writing. GPIO is not initialized");
	        		__IsInitializationErrorLogged = true;
	        	}
	        	
	            Initialize();

	            return -1;
	        }
	
	        int result = Native.BulkWrite(gpioProductId, endPoint, bytes, size, timeOut);
	
	        if (result < 0)
	        {
	            // A success or a reload resets the counter, so the third failure in a row
	            // (count > 2) reinitializes the native layer.
	            __ConsecutiveErrors++;
		   		if (__ConsecutiveErrors > MAX_CONSECUTIVE_ERROR_COUNT)
		   		{
	                AtolaLogger.WriteWarning("Reloading GPIO...");
	                Initialize();
	                __ConsecutiveErrors = 0;
		   		}
	        }
	        else
	        {
	            __ConsecutiveErrors = 0;
	        }
	
	        return result;
    	}
    }

    public final int UsbBulkRead(int gpioProductId, int endPoint, byte[] bytes, int size, int timeOut)
    {
    	synchronized (__OperationLock)
    	{
	        if (bytes == null)
	            throw new IllegalArgumentException("bytes");
	        
	        if (!__IsInitialized)
	        {
	        	// Unlike UsbBulkWrite, a read on an uninitialized device throws instead of
	        	// retrying initialization.
	        	throw new UnsupportedOperationException("Unable to do GPIO reading. GPIO is not initialized");
	        }
	
	        int result = -1;
	        
	        byte[] jniResult = Native.BulkRead(gpioProductId, endPoint, bytes, size, timeOut);
	
	        if (jniResult == null)
	            throw new UnsupportedOperationException("UsbBulkRead(): jniResult == null");
	
	        result = GetResults(jniResult, bytes);
	
	        // The reply now sits in bytes. A change in write protection is logged only when reply
	        // byte 6 differs from the stored value.
	        if (IsWriteProtectionCommand(bytes))
	        {
	            boolean newValue = bytes[6] == 1;
	            if (__IsWriteProtectedSource != newValue)
	                AtolaLogger.Write("Write protection is " + (newValue ? "ON" : "OFF"));
	            
	            __IsWriteProtectedSource = newValue;
	        }
	
	        return result;
    	}
    }

    /**
     * Sends byte 6 as 1 or 0 for the unit-ready feature through the synchronized server path.
     */
    public void SetUnitReady(boolean isReady)
    {
        byte[] command = new byte[FEATURE_COMMAND_SIZE];
        command[0] = GPIO_FIRST_SIGN;
        command[1] = GPIO_SECOND_SIGN;
        command[3] = 1;
        command[4] = SET_FEATURE_COMMAND;
        command[5] = UNIT_READY_FEATURE;
        command[6] = (byte)(isReady ? 1 : 0);
        RunServerCommand(command);
    }
    
    public boolean SourceDevicePower()
    {
        byte[] command = GetSourcePowerCommand();
        RunServerCommand(command);
        // Bit 0 of reply byte 6 reports the power state.
        return (command[GPIO_COMMON_READ_WRITE_SIZE_LIMIT / 32] & 1) == 1;
    }

    public boolean TargetDevicePower()
    {
        byte[] command = GetTargetPowerCommand();
        RunServerCommand(command);
        return (command[GPIO_COMMON_READ_WRITE_SIZE_LIMIT / 32] & 1) == 1;
    }

    public final boolean IsClientOperationPerforming()
    {
		return __IsClientOperationPerforming;
	}

	public final void SetClientOperationPerforming(boolean value)
	{
		__IsClientOperationPerforming = value;
	}

    public final boolean IsServerOperationPerforming()
	{
		return __IsServerOperationPerforming;
	}

	public final void SetServerOperationPerforming(boolean value)
	{
		__IsServerOperationPerforming = value;
	}

	/**
	 * Each button getter sends its own status command. Bit 0 of byte 6 is power-on, bit 1 (mask 2)
	 * is power-off and bit 2 (mask 4) is cancel.
	 */
	public boolean PowerOnPressed()
    {
        byte[] command = GetButtonStatus();
        return (command[GPIO_COMMON_READ_WRITE_SIZE_LIMIT / 32] & 1) == 1;
    }

    public boolean HardResetButtonPressed()
    {
        return PowerOffPressed();
    }

    public boolean PowerOffPressed()
    {
        byte[] command = GetButtonStatus();
        return (command[GPIO_COMMON_READ_WRITE_SIZE_LIMIT / 32] & 2) == 2;
    }



    public boolean CancelPressed()
    {
        byte[] command = GetButtonStatus();
        return (command[GPIO_COMMON_READ_WRITE_SIZE_LIMIT / 32] & 4) == 4;
    }
    
    /**
     * Closes the native device but leaves __IsInitialized as it is.
     */
    public void Stop()
    {
        Native.Close(DISKSENSE_GPIO_PRODUCT_ID);
    }

    public boolean IsInitialized()
    {
        return __IsInitialized;
    }

    public void SetSourceDevicePower(boolean value)
    {
        SetFeature(POWER_FEATURE, value ? (byte)1 : (byte)0);
    }

    public void SetTargetDevicePower(boolean value)
    {
        SetFeature(POWER2_FEATURE, value ? (byte)1 : (byte)0);
    }

    /**
     * Exposed for callers to synchronize on; no method here locks on it.
     */
    public final Object ServerClientOperationLock()
	{
		return __ServerClientOperationLock;
	}
    
    public final boolean IsWriteProtectedSource()
    {
    	return __IsWriteProtectedSource;
    }

	/**
	 * Clears both flags, releasing any RunServerCommand caller that is spinning on the client
	 * flag.
	 */
	public void ResetOperations()
	{
		SetClientOperationPerforming(false);
		SetServerOperationPerforming(false);
	}
}
