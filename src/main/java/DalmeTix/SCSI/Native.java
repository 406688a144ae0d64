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
	 * @param direction
	 *            направление
	 * @param sense_buf
	 *            буфер Sense
	 * @param dataBuffer
	 *            буфер данных
	 * @param sectorSize
	 *            размер сектора
	 * @param timeout
	 *            тайм-аут
	 * @return результат
	 */
	static native byte[] ExecuteCommand(int deviceDescriptor,
			byte[] cdb, int direction, int sense_buf, ByteBuffer dataBuffer,
			int sectorSize, int timeout);
}
