package DalmeTix.SCSI;

import Common.Helper;

import java.nio.ByteBuffer;

/**
 * Нативные методы
 */
class Native {
	static {
		// Loads the library on first use of the class, before any native method can be called.
		Helper.LoadNativeLibrary("SCSI");
	}

	/**
	 * Определить нативный дескриптор
	 * 
	 * @param devicePath
	 *            путь устройства
	 * @param readOnly
	 *            только чтение
	 * @param exclusive
	 *            эксклюзивно
	 * @return нативный дескриптор
	 */
	static native int OpenDevice(String devicePath, boolean readOnly,
			boolean exclusive);

	/**
	 * Выполнить команду
	 * 
	 * @param deviceDescriptor
	 *            дескриптор устройства
	 * @param cdb
	 *            блок дескриптора команды
	 * @param cdbLength
	 *            длина блока дескриптора команды
	 * @param direction
	 *            направление
	 * @param dataBuffer
	 *            буфер данных
	 * @param dataBufferSize
	 *            размер буфера данных
	 * @param timeout
	 *            тайм-аут
	 * @return результат
	 */
	static native byte[] ExecuteCommand(int deviceDescriptor,
			byte[] cdb, int cdbLength, int direction, ByteBuffer dataBuffer,
			int dataBufferSize, int timeout);
}
