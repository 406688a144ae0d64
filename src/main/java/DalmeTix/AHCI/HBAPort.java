/*
 * Holds a snapshot of one AHCI port's register block, given as 32 ints in register order. Update
 * copies the first 17 ints into named fields, the next 11 into a reserved array and the last 4
 * into a vendor array (17 + 11 + 4 = 32). The getters return those values until the next Update,
 * and AHCIChannel refreshes the snapshot before it reads registers.
 */
package DalmeTix.AHCI;

public class HBAPort
{
	public HBAPort(int[] portState)
	{
		Update(portState);
	}
	
	/**
	 * The method is final, so the call from the constructor cannot reach an override.
	 */
	public final void Update(int[] portState)
	{
		if(portState == null)
			throw new IllegalArgumentException("portState");
		
		// The length must be exactly 32, which keeps every index below in range.
		if(portState.length != 32)
			throw new IllegalArgumentException("portState.length != 32");
		
		int i = 0;
		
		// Indexes 0 to 16 fill the scalar fields in order; for example, TaskFileData is index 8,
		// Signature is 9 and SataStatus is 10.
		__CommandListBaseAddress = portState[i++];
		__CommandListBaseAddressUpper = portState[i++];
		__FisBaseAddress = portState[i++];
		__FisBaseAddressUpper = portState[i++];
		__InterruptStatus = portState[i++];
		__InterruptEnable = portState[i++];
		__CommandAndStatus = portState[i++];
		__Reserved0 = portState[i++];
		__TaskFileData = portState[i++];
		__Signature = portState[i++];
		__SataStatus = portState[i++];
		__SataControl = portState[i++];
		__SataError = portState[i++];
		__SataActive = portState[i++];
		__CommandIssue = portState[i++];
		__SataNotification = portState[i++];
		__FisBasedSwitchControl = portState[i++];
		// Reserved1 takes indexes 17 to 27 and Vendor takes 28 to 31; the helper's own index is
		// local, so the caller advances i itself.
		__Reserved1 = GetIntArray(portState, i, 11);
		i += 11;
		__Vendor = GetIntArray(portState, i, 4);
	}
	
	
	/**
	 * Copies size ints starting at index i into a new array of that size.
	 */
	private int[] GetIntArray(int[] portState, int i, int size)
	{
		int[] result = new int[size];
		
		int c = 0;
		
		while(c < size)
		{
			result[c++] = portState[i++];
		}
		
		return result;
	}

	private int __CommandListBaseAddress;
	private int __CommandListBaseAddressUpper;
	private int __FisBaseAddress;
	private int __FisBaseAddressUpper;
	private int __InterruptStatus;
	private int __InterruptEnable;
	private int __CommandAndStatus;
	private int __Reserved0;
	private int __TaskFileData;
	private int __Signature;
	private int __SataStatus;
	private int __SataControl;
	private int __SataError;
	private int __SataActive;
	private int __CommandIssue;
	private int __SataNotification;
	private int __FisBasedSwitchControl;
	/**
	 * New arrays are made on each Update, but the getters return them directly, so a caller can
	 * change the snapshot's contents.
	 */
	private int[] __Reserved1;
	private int[] __Vendor;
	
	/** == portState[0] **/
	public int CommandListBaseAddress()
	{
		return __CommandListBaseAddress;
	}
	
	public int CommandListBaseAddressUpper()
	{
		return __CommandListBaseAddressUpper;
	}
	
	public int FisBaseAddress()
	{
		return __FisBaseAddress;
	}
	
	public int FisBaseAddressUpper()
	{
		return __FisBaseAddressUpper;
	}
	
	public int InterruptStatus()
	{
		return __InterruptStatus;
	}
	
	public int InterruptEnable()
	{
		return __InterruptEnable;
	}
	
	public int CommandAndStatus()
	{
		return __CommandAndStatus;
	}
	
	public int Reserved0()
	{
		return __Reserved0;
	}
	
	public int TaskFileData()
	{
		return __TaskFileData;
	}
	
	public int Signature()
	{
		return __Signature;
	}
	
	public int SataStatus()
	{
		return __SataStatus;
	}
	
	public int SataControl()
	{
		return __SataControl;
	}
	
	public int SataError()
	{
		return __SataError;
	}
	
	public int SataActive()
	{
		return __SataActive;
	}
	
	public int CommandIssue()
	{
		return __CommandIssue;
	}
	
	public int SataNotification()
	{
		return __SataNotification;
	}
	
	public int FisBasedSwitchControl()
	{
		return __FisBasedSwitchControl;
	}
	
	public int[] Reserved1()
	{
		return __Reserved1;
	}
	
	public int[] Vendor()
	{
		return __Vendor;
	}
}
