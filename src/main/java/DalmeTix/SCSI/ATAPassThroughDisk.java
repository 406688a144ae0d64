package DalmeTix.SCSI;

import DalmeTix.ATAChannel;
import DalmeTix.Enums.DataDirection;

import Common.ATAResultWithData;
import Common.ATAStatusReturnDescriptor;
import Common.Buffers.CopyBuffer;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.Result;

import dalmetix.Enums.ATADeviceLocation;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * Drives an ATA disk by wrapping ATA commands in command blocks built by SCSIChannel. Identify
 * data from the last successful Identify is cached in __IdentifyData, and the property getters
 * below read that cache rather than asking the disk.
 */
public class ATAPassThroughDisk extends SCSIDisk {
	/**
	 * Создает экземпляр ATAПроходной диск
	 * 
	 * @param channel
	 *            основной SCSI канал
	 * @param deviceLetters
	 *            логические буквы устройства
	 * @param linuxDeviceId
	 *            ID устройства в ОС Linux
	 */
	public ATAPassThroughDisk(ATAChannel channel, String deviceLetters,
			int linuxDeviceId) {
		super(channel, deviceLetters, linuxDeviceId);
	}

	/**
	 * Получает ключ Sense
	 * 
	 * @param senseBuffer
	 *            Буфер Sense
	 * @return ключ Sense
	 */
	private byte GetSenseKey(byte[] senseBuffer) {
		// Takes the low four bits of sense byte 2. Any caller must pass a buffer of at least three
		// bytes.
		return (byte) (senseBuffer[2] & 0xF);
	}

	/**
	 * Анализирует Sense буфер
	 * 
	 * @param scsiResult
	 *            результат, данные с Sense буфером
	 * @param cdb
	 *            использованый блок дискриптора команды
	 * @return результат
	 */
	private ATAResult AnalyzeSenseBuffer(Result scsiResult, byte[] cdb) {
		// The result is ataERR unless the sense response code is 0x72 (descriptor format) and byte
		// 8 equals the first CDB byte. The sense key is read but does not affect the result.
		ATAResult result = ATAResult.ataOk;
		byte[] senseBuffer = scsiResult.SenseBuffer();
		byte senseKey = GetSenseKey(senseBuffer);
		if (senseBuffer[0] != 0x72)
			result = ATAResult.ataERR;
		else if (senseBuffer[8] != cdb[0])
			result = ATAResult.ataERR;
		return result;
	}

	/**
	 * Непосредственная запись через проходной канал
	 * 
	 * @param LBA48Supported
	 *            поддерживаемый режим
	 * @param buffer
	 *            буфер
	 * @param LBA
	 *            блок
	 * @param LBCount
	 *            число блоков
	 * @param timeout
	 *            таймаут
	 * @return результат
	 */
	protected Result WritePassThrough(boolean LBA48Supported,
			ByteBuffer buffer, long LBA, int LBCount, int timeout) {
		// Each command moves at most 1024 sectors with 48-bit addressing, or 256 with 28-bit. For
		// example, 2500 sectors with LBA48 go out as 1024, 1024 and 452.
		final int MAX_LBA48_SECTOR_COUNT = 1024;

		long totalTime;
		// With LBCount of zero or less the loop never runs, and Result.Error is returned with an
		// elapsed time of 0.
		Result res = Result.Error;

		long startLBA = LBA;
		totalTime = 0;
		for (int totalCount = LBCount; totalCount > 0;) {
			byte[] cdb;
			int sectorsToWrite;
			if (LBA48Supported) {
				sectorsToWrite = totalCount > MAX_LBA48_SECTOR_COUNT ? MAX_LBA48_SECTOR_COUNT
						: totalCount;
				cdb = SCSIChannel.Create48BitCommand((byte) 0x35, // WRITE DMA
																	// EXT
						DataDirection.ddOut, true, startLBA, sectorsToWrite);
			} else {
				sectorsToWrite = totalCount > 256 ? 256 : totalCount;
				cdb = SCSIChannel.Create28BitCommand((byte) 0xCA, // WRITE DMA
						DataDirection.ddOut, true, startLBA, sectorsToWrite);
			}
			// Sectors are taken as 512 bytes. The third chunk above starts at byte offset 2048 *
			// 512 = 1048576. The offset is an int, like every ByteBuffer position.
			int bufferPos = (int) (startLBA - LBA) * 512;
			// This moves the caller's buffer position, and it is not restored afterwards. slice()
			// then shares content from that position onward.
			buffer.position(bufferPos);
			ByteBuffer chunkBuffer = buffer.slice();
			res = ExecuteCommand(cdb, DataDirection.ddOut, chunkBuffer,
					sectorsToWrite * 512, timeout);
			// On failure the failing result is returned, and its time covers only the chunks
			// written before it.
			if (res.Error()) {
				break;
			}
			totalTime += res.ElapsedTime(TimeUnit.NANOSECONDS);
			startLBA += sectorsToWrite;
			totalCount -= sectorsToWrite;
		}

		res.SetElapsedTime(totalTime, TimeUnit.NANOSECONDS);
		return res;
	}

	/**
	 * Поддержка LBA48 режима
	 * 
	 * @return да/нет
	 */
	@Override
	public boolean LBA48Supported() {
		// Byte 0xA7 is the high byte of IDENTIFY word 83, so mask 0x04 tests bit 10 of that word.
		int byteNumber = 0xA7;
		if (__IdentifyData.length <= byteNumber)
			return false;
		else
			return (__IdentifyData[byteNumber] & 0x04) == 0x04;
	}

	/**
	 * Поддержка DCO
	 * 
	 * @return да/нет
	 */
	public boolean DCOSupported() {
		// Same word as LBA48Supported. Mask 0x08 tests bit 11 of word 83.
		int byteNumber = 0xA7;
		if (__IdentifyData.length <= byteNumber)
			return false;
		else
			return (__IdentifyData[byteNumber] & 0x08) == 0x08;
	}

	/**
	 * Поддержка HPA
	 * 
	 * @return да/нет
	 */
	public boolean HPASupported() {
		// Byte 0xAB is the high byte of IDENTIFY word 85. Mask 0x04 tests bit 10.
		int byteNumber = 0xAB;
		if (__IdentifyData.length <= byteNumber)
			return false;
		else
			return (__IdentifyData[byteNumber] & 0x04) == 0x04;
	}

	/**
	 * Чтение максимального номера блока (LBA48)
	 * 
	 * @return результат
	 */
	public Result ReadNativeMaxAddressExt() {
		byte[] cdb = SCSIChannel
				.Create48BitCommand((byte) 0x27,
						DataDirection.ddNone, 0x00);
		Result result = ExecuteCommand(cdb);
		if (result.OK()) {
			ATAStatusReturnDescriptor desc = new ATAStatusReturnDescriptor(
					result.SenseBuffer());
			// On success the native maximum LBA comes from the status descriptor inside the sense
			// data, not from a data transfer.
			result.SetNumberResult(desc.LBA());
		}
		return result;
	}

	/**
	 * Чтение максимального номера блока (LBA28)
	 * 
	 * @return результат
	 */
	public Result ReadNativeMaxAddress() {
		byte[] cdb = SCSIChannel
				.Create28BitCommand((byte) 0xF8,
						DataDirection.ddNone, 0x00);
		Result result = ExecuteCommand(cdb);
		if (result.OK()) {
			ATAStatusReturnDescriptor desc = new ATAStatusReturnDescriptor(
					result.SenseBuffer());
			result.SetNumberResult(desc.LBA());
		}
		return result;
	}

	/**
	 * Установка максимального номера блока (LBA48)
	 * 
	 * @param lba
	 *            номер блока
	 * @param changeTemporary
	 *            измении физически или условно
	 * @return результат
	 */
	public Result SetMaxAddressExt(long lba, boolean changeTemporary) {
		// Чтение максимального номера блока непосредственно перед установкой
		Result result = ReadNativeMaxAddressExt();
		// The flag goes in the count field: 1 when changeTemporary is false, 0 when it is true.
		int volatileField = changeTemporary ? 0 : 1;
		// The native-max read above has its result discarded. It must come directly before this
		// set command, so no other command may be placed between the two.
		byte[] cdb = SCSIChannel.Create48BitCommand((byte) 0x37,
				DataDirection.ddNone, false, lba, volatileField);
		result = ExecuteCommand(cdb, DataDirection.ddNone, 0);
		return result;
	}

	/**
	 * Установка максимального номера блока (LBA28)
	 * 
	 * @param lba
	 *            номер блока
	 * @param changeTemporary
	 *            измении физически или условно
	 * @return результат
	 */
	public Result SetMaxAddress(long lba, boolean changeTemporary) {
		// Чтение максимального номера блока непосредственно перед установкой
		Result result = ReadNativeMaxAddress();
		int volatileField = changeTemporary ? 0 : 1;
		byte[] cdb = SCSIChannel.Create28BitCommand((byte) 0xF9,
				DataDirection.ddNone, false, lba, volatileField);
		result = ExecuteCommand(cdb, DataDirection.ddNone, 0);
		return result;
	}

	/**
	 * Чтение конфигурации оверлей
	 * 
	 * @return результат
	 */
	public Result ReadDeviceConfigurationOverlay() {
		final int feature = 0xC2;
		byte[] cdb = SCSIChannel.Create48BitCommand((byte) 0xB1, feature,
				DataDirection.ddIn, 1);
		Result res = ExecuteCommand(cdb, DataDirection.ddIn, 512); // DEVICE CONFIGURATION
														// IDENTIFY
		res.SetBytesResult();
		return res;
	}

	/**
	 * Установка конфигурации оверлей
	 * 
	 * @return результат
	 */
	public Result SetDeviceConfigurationOverlay(DeviceConfigurationIdentifySector dco) {
		CopyBuffer buffer = SCSIChannel().CopyBuffer();
		final int feature = 0xC3;
		final int count = 1;
		byte[] cdb = SCSIChannel.Create48BitCommand((byte) 0xB1, feature,
				DataDirection.ddOut, count);
		// Вычисление контрольной суммы
		dco.Data()[510] = (byte) 0xA5;
		// Byte 510 must be set before summing, because the loop includes it. Byte 511 becomes the
		// two's complement of the sum of bytes 0..510, so all 512 bytes add to 0 mod 256. For
		// example, a sum of 0x5A gives 0xA6. The caller's dco data is modified.
		byte checksum = 0;
		for (int i = 0; i < 511; i++) {
			checksum += dco.Data()[i];
		}
		dco.Data()[511] = (byte) (~checksum + 1);
		// ExecuteCommand gets no buffer here, so the sector must already be in the channel's copy
		// buffer.
		buffer.ByteBuffer().position(0);
		buffer.ByteBuffer().put(dco.Data());
		Result result = ExecuteCommand(cdb, DataDirection.ddOut, 512); // DEVICE CONFIGURATION
													// SET
		return result;
	}

	/**
	 * Восстановление конфигурации оверлей
	 * 
	 * @return результат
	 */
	public Result RestoreDeviceConfigurationOverlay() {
		final int feature = 0xC0;
		byte[] cdb = SCSIChannel.Create48BitCommand((byte) 0xB1, feature,
				DataDirection.ddNone, 0);
		Result result = ExecuteCommand(cdb); // DEVICE CONFIGURATION RESTORE
		return result;
	}

	/**
	 * Получить статус безопасности
	 * 
	 * @return результат
	 */
	public Result SecurityStatus() {
		Result result = Identify();
		if (result.OK()) {
			byte[] id = result.Bytes();
			// Bytes 256 and 257 are the low and high bytes of IDENTIFY word 128. Maximum is
			// checked first, so it wins: 2 = maximum, 1 = high, 0 = neither.
			boolean secLockedHigh = (id[256] & 0x02) == 0x02;
			boolean secLockedMaximum = (id[257] & 0x01) == 0x01;
			result.SetNumberResult(secLockedMaximum ? 2L
					: (secLockedHigh ? 1L : 0L));
		}
		return result;
	}

	/**
	 * Разблокировка
	 * 
	 * @param password
	 *            пароль
	 * @param isMasterPassword
	 *            Мастерпароль
	 * @return результат
	 */
	public Result SecurityUnlock(String password, boolean isMasterPassword,
			boolean permanent) {
		// Passwords over 32 characters throw. Each char keeps only its low 8 bits and fills bytes
		// 2..33 of a zero-filled 512-byte block.
		if (password.length() > 32)
			throw new UnsupportedOperationException(
					"Invalid password length for security unlock");
		byte[] data = new byte[512];
		short word = (short) (isMasterPassword ? 1 : 0);
		CopyBuffer buffer = SCSIChannel().CopyBuffer();
		byte[] wordBytes = Helper.ConvertToBytes(word);
		System.arraycopy(wordBytes, 0, data, 0, wordBytes.length);
		for (int i = 0; i < password.length(); i++)
			data[2 + i] = (byte) password.charAt(i);
		byte[] cdb = SCSIChannel.Create48BitCommand((byte) 0xF2,
				DataDirection.ddOut, 1);
		buffer.ByteBuffer().position(0);
		buffer.ByteBuffer().put(data);
		Result result = ExecuteCommand(cdb, DataDirection.ddOut, 512);
		// The second command reuses the same data block and runs only when the unlock succeeded
		// and permanent is set.
		if (result.OK() && permanent) {
			cdb = SCSIChannel.Create48BitCommand((byte) 0xF6,
					DataDirection.ddOut, 1);
			buffer.ByteBuffer().position(0);
			buffer.ByteBuffer().put(data);
			result = ExecuteCommand(cdb, DataDirection.ddOut, 512);
		}
		// This refreshes the cached identify data. Its own result is ignored, and the returned
		// result stays the command's.
		Identify();
		return result;
	}

	/**
	 * Блокировка
	 * 
	 * @param password
	 *            пароль
	 * @param isMasterPassword
	 *            мастер-пароль
	 * @param isMaximumSecurityLevel
	 *            максимальный уровень
	 * @return результат
	 */
	public Result SecurityLock(String password, boolean isMasterPassword,
			boolean isMaximumSecurityLevel) {
		CopyBuffer buffer = SCSIChannel().CopyBuffer();

		if (password.length() > 32)
			throw new UnsupportedOperationException(
					"Invalid password length for security lock");
		byte[] data = new byte[512];
		// Identifier: 0 = user; 1 = master
		short word = 0;
		// Because of the else-if, the maximum level bit is set only for a user password. A master
		// password always gets level 0.
		if (isMasterPassword)
			word = 1;
		// Security level: 0 = highest; 1 = maximum
		else if (isMaximumSecurityLevel)
			word |= 0x0100;
		byte[] wordBytes = Helper.ConvertToBytes(word);
		System.arraycopy(wordBytes, 0, data, 0, wordBytes.length);
		for (int i = 0; i < password.length(); i++)
			data[2 + i] = (byte) password.charAt(i);
		byte[] cdb = SCSIChannel.Create48BitCommand((byte) 0xF1,
				DataDirection.ddOut, 1);
		buffer.ByteBuffer().position(0);
		buffer.ByteBuffer().put(data);
		Result result = ExecuteCommand(cdb, DataDirection.ddOut, 512);
		Identify();
		return result;
	}

	/**
	 * Поддержка безопасного стирания
	 * 
	 * @return да/нет
	 */
	@Override
	public boolean SecurityEraseSupported() {
		Result result = Identify();
		if (result.OK()) {
			byte[] id = result.Bytes();
			boolean secFeaturesSupported = (id[164] & 0x02) > 0;
			return secFeaturesSupported;
		} else
			return false;
	}

	/**
	 * Подготовка к стиранию
	 * 
	 * @return результат
	 */
	public Result SecurityErasePrepare() {
		byte[] cdb = SCSIChannel.Create48BitCommand((byte) 0xF3);
		Result res = ExecuteCommand(cdb);
		return res;
	}

	/**
	 * Провести стирание
	 * 
	 * @param password
	 *            пароль
	 * @param isMasterPassword
	 *            мастер-пароль
	 * @return результат
	 */
	public Result SecurityEraseUnit(String password, boolean isMasterPassword) {
		CopyBuffer buffer = SCSIChannel().CopyBuffer();
		if (password.length() > 32)
			throw new UnsupportedOperationException(
					"Invalid password length for SECURITY ERASE UNIT command");
		// The 0xF3 prepare command must directly precede this one, as PerformSecurityErase
		// arranges.
		byte[] cdb = SCSIChannel.Create48BitCommand((byte) 0xF4,
				DataDirection.ddOut, 1);
		byte[] data = new byte[512];
		if (isMasterPassword)
			data[0] = 0x01;
		for (int i = 0; i < password.length(); i++)
			data[2 + i] = (byte) password.charAt(i);
		buffer.ByteBuffer().position(0);
		buffer.ByteBuffer().put(data);
		// The timeout is 72 * 3600000 = 259200000, which is 72 hours if counted in milliseconds.
		Result res = ExecuteCommand(cdb, DataDirection.ddOut, 512,
				72 * 3600000);
		return res;
	}

	/**
	 * Провести стирание
	 * 
	 * @param password
	 *            пароль
	 * @param isMaster
	 *            Мастер-пароль
	 * @return результат
	 */
	public Result PerformSecurityErase(String password, boolean isMaster) {
		if (IsLocked()) {
			SecurityUnlock(password, isMaster, false);
		}
		Result prepareResult = SecurityErasePrepare();
		// Only an scsiOk prepare result lets the erase go ahead. Any other result is returned
		// unchanged.
		if (prepareResult.SCSIResult() != SCSIResult.scsiOk)
			return prepareResult;
		return SecurityEraseUnit(password, isMaster);
	}

	/**
	 * Идентификация
	 * 
	 * @return результат
	 */
	public Result Identify() {
		byte[] cdb = SCSIChannel.Create48BitCommand((byte) 0xEC,
				DataDirection.ddIn, 1);
		Result result = ExecuteCommand(cdb, DataDirection.ddIn, 512);
		// A failed read is retried once after 200 ms.
		if (!result.OK()) {
			// Один раз повторить
			Helper.ThreadSleep(200);
			result = ExecuteCommand(cdb, DataDirection.ddIn, 512);
		}
		// The cache is replaced only after a successful read. A failed Identify leaves the
		// previous identify data in place.
		if (result.OK()) {
			__IdentifyData = new byte[512];
			Helper.GetBytesFromByteBuffer(result.DataBuffer(), __IdentifyData);
			// Для уверенности, проверяем заблокировано устройство или нет
			if (IsLocked()) {
				// Повторить
				result = ExecuteCommand(cdb, DataDirection.ddIn, 512);
				__IdentifyData = new byte[512];
				Helper.GetBytesFromByteBuffer(result.DataBuffer(),
						__IdentifyData);
			}
		}
		return result;
	}

	/**
	 * Запросить SMART
	 * 
	 * @return результат
	 */
	@Override
	public Result ReadSmart() {
		String out = Smartctl("smartctl -A");
		Result res = CheckSmartEnabled(out);
		return res;
	}

	/**
	 * Статус SMART
	 * 
	 * @return результат
	 */
	@Override
	public Result SmartStatus() {
		byte command = (byte) 0xB0;
		int feature = 0xDA;
		long lba = 12734208;
		byte[] cdb = SCSIChannel
				.CreateATACommandBlock(command,
						feature, DataDirection.ddNone, lba, 0, true, false);
		Result res = ExecuteCommand(cdb);
		if (res.OK()) {
			long smartOk = 12734208;
			long smartTreshExceed = 2946048;
			// The low byte is masked off before the status is compared with the two known values.
			long status = res.ATAStatusDescriptor().LBA() & 0xFFFF00L;
			String textResult;
			if (status == smartOk)
				textResult = "SMART status: OK";
			else {
				// Any status other than OK replaces the result with a new scsiError result, so the
				// original status descriptor is not returned.
				res = new Result(SCSIResult.scsiError);
				if (status == smartTreshExceed)
					textResult = "SMART status: Threshold exceeded";
				else
					textResult = "SMART status: Undefined";
			}
			res.SetTextResult(textResult);
		}
		return res;
	}

	/**
	 * Провести SMART тест
	 * 
	 * @param foreground
	 *            на переднем плане
	 * @param code
	 *            код теста
	 * @return результат
	 * @throws IllegalArgumentException
	 *             code < 0 || code > 5
	 */
	public Result SmartTest(boolean foreground, byte code)
			throws IllegalArgumentException {
		if (code < 0 || code > 5)
			throw new IllegalArgumentException("code < 0 || code > 5");
		// Codes 1..4 get bit 0x80 when foreground is set. Code 0 becomes 0x7F and code 5 becomes
		// 0, and both ignore foreground.
		if (code == 0)
			code = 0x7F;
		else if (code == 5)
			code = 0;
		else if (foreground)
			code |= 0x80;

		byte command = (byte) 0xB0;
		int feature = 0xD4;
		// The code goes into the low byte as unsigned. For example, code 2 in the foreground
		// becomes 0x82, giving lba 0xC24F82.
		long lba = 0xC24F00 | Helper.ToUByte(code);
		byte[] cdb = SCSIChannel
				.CreateATACommandBlock(command,
						feature, DataDirection.ddNone, lba, 0, true, false);
		// The timeout is 12 * 3600000 = 43200000.
		Result res = ExecuteCommand(cdb, 12 * 3600000);
		return res;
	}

	/**
	 * Переключить SMART
	 * 
	 * @param state
	 *            состояние
	 * @return результат
	 */
	@Override
	public Result SwitchSmart(boolean state) {
		byte command = (byte) 0xB0;
		int feature = state ? 0xD8 : 0xD9;
		long lba = 12734208;
		byte[] cdb = SCSIChannel
				.CreateATACommandBlock(command,
						feature, DataDirection.ddNone, lba, 0, true, false);
		Result res = ExecuteCommand(cdb);
		return res;
	}

	/**
	 * Установить параметр
	 * 
	 * @param feature
	 *            параметр
	 * @param subcommand
	 *            подкоманда
	 * @return результат
	 */
	private Result SetFeature(int feature, long subcommand) {
		byte[] cdb = SCSIChannel
				.CreateATACommandBlock((byte) 0xEF, feature,
						DataDirection.ddNone, subcommand, 0, true, false);
		Result res = ExecuteCommand(cdb);
		return res;
	}

	/**
	 * Переключить состояние кэша записи
	 * 
	 * @param status
	 *            состояние
	 * @return результат
	 */
	@Override
	public Result SwitchWriteCache(boolean status) {
		int feature;
		if (status)
			feature = 0x02; // WRITE_CACHE_ENABLE
		else
			feature = 0x82; // WRITE_CACHE_DISABLE
		// The subcommand is always 0 and only the feature code differs between the two states.
		Result res = SetFeature(feature, 0);
		return res;
	}

	/**
	 * Серийный номер устройства
	 * 
	 * @return серийный номер устройства
	 */
	@Override
	public String SerialNumber() {
		if (__IdentifyData.length < 40)
			return "";
		// Bytes 20..39 are IDENTIFY words 10..19. ATA strings put the first character of each word
		// in the high byte, hence the per-word swap before decoding.
		byte[] serialNumberBytes = new byte[20];
		System.arraycopy(__IdentifyData, 20, serialNumberBytes, 0,
				serialNumberBytes.length);
		Helper.SwapWordBytes(serialNumberBytes);
		String result = new String(serialNumberBytes).trim();
		return result;
	}

	/**
	 * Модель устройства
	 * 
	 * @return модель устройства
	 */
	@Override
	public String Model() {
		if (__IdentifyData.length < 94)
			return "";
		byte[] bytes = new byte[40];
		// Bytes 54..93 are IDENTIFY words 27..46.
		System.arraycopy(__IdentifyData, 54, bytes, 0, bytes.length);
		Helper.SwapWordBytes(bytes);
		String result = new String(bytes).trim();
		return result;
	}

	/**
	 * Версия прошивки устройства
	 * 
	 * @return версия прошивки устройства
	 */
	@Override
	public String FirmwareRevision() {
		if (__IdentifyData.length < 54)
			return "";
		byte[] bytes = new byte[8];
		// Bytes 46..53 are IDENTIFY words 23..26.
		System.arraycopy(__IdentifyData, 46, bytes, 0, bytes.length);
		Helper.SwapWordBytes(bytes);
		String result = new String(bytes).trim();
		return result;

	}

	/**
	 * Время стирания в минутах
	 */
	public int SecurityEraseTime() {
		int result = 0;
		if (__IdentifyData.length > 178)
			// удвоить для безопасности
			result = ((__IdentifyData[178] & 0xFF) + (__IdentifyData[178 + 1] & 0xFF) * 256) * 2;
		// A zero word falls back to capacity from the DCO maximum LBA at 80 MB/s, since 4.8e9
		// bytes is 80 MB * 60 s. For example, 1,000,000,000 sectors gives 512e9 / 4.8e9 = 106
		// minutes.
		if (result <= 0) {
			// Если время стирания не установлено
			// используя представление истинной емкости
			Result dco = ReadDeviceConfigurationOverlay();
			DeviceConfigurationIdentifySector dcoSector = new DeviceConfigurationIdentifySector(
					dco.Bytes());

			result = (int) (((dcoSector.MaxLBA() + 1) * 512L) / 4800000000L); // 80МБ/сек
		}
		return result;
	}

	/**
	 * Время extended стирания в минутах
	 */
	public int EnhancedEraseTime() {
		int result = 0;
		if (__IdentifyData.length > 180)
			// удвоить для безопасности
			result = ((__IdentifyData[180] & 0xFF) + (__IdentifyData[180 + 1] & 0xFF) * 256) * 2;
		if (result <= 0) {
			// Если время стирания не установлено
			// используя представление истинной емкости
			Result dco = ReadDeviceConfigurationOverlay();
			DeviceConfigurationIdentifySector dcoSector = new DeviceConfigurationIdentifySector(
					dco.Bytes());

			result = (int) (((dcoSector.MaxLBA() + 1) * 512L) / 4800000000L); // 80МБ/сек
		}
		return result;
	}

	/**
	 * Записать сектора
	 * 
	 * @param buffer
	 *            буфер
	 * @param deviceId
	 *            ID устройства (только для некоторых ОС)
	 * @param LBA48Supported
	 *            поддерживаемая LBA
	 * @param LBA
	 *            блок
	 * @param LBCount
	 *            число блоков
	 * @param bytesPerLB
	 *            байт на блок
	 * @return 0 при успехе, -1 при ошибке
	 */
	@Override
	public int DoWriteSectors(ByteBuffer buffer, int deviceId,
			boolean LBA48Supported, long LBA, int LBCount, int bytesPerLB) {
		// Each chunk of WritePassThrough gets a timeout of 20000.
		Result result = WritePassThrough(LBA48Supported, buffer, LBA, LBCount,
				20000);
		return result.OK() ? 0 : -1;
	}

	/**
	 * Выполнить команду
	 * 
	 * @param command
	 *            команда
	 * @param features
	 *            параметры
	 * @param lba
	 *            LBA
	 * @param sectorCount
	 *            число секторов
	 * @param data
	 *            данные
	 * @param dataDirection
	 *            направление данных
	 * @return результат
	 */
	public Result ProcessCustomCommand(long command, long features, long lba,
			long sectorCount, byte[] data, DataDirection dataDirection) {
		if (dataDirection == null)
			throw new IllegalArgumentException("dataDirection");
		// Only ddOut requires data. A null data for other directions is allowed.
		if (dataDirection == DataDirection.ddOut && data == null)
			throw new IllegalArgumentException(
					"dataDirection == DataDirection.ddOut && data == null");
		CopyBuffer buffer = SCSIChannel().CopyBuffer();

		// The arguments are narrowed by casts, so any bits beyond the byte or int width are
		// dropped.
		byte ataCommand = (byte) command;
		int ataFeatures = (int) features;
		int ataSectorCount = (int) sectorCount;

		byte[] cdb = SCSIChannel.CreateATACommandBlock(ataCommand,
				ataFeatures, dataDirection,

				lba, ataSectorCount, true, false);

		if (dataDirection == DataDirection.ddOut) {
			buffer.FillByteBuffer(data);
		}

		// Transfer length is 512 * sectorCount, so a count of 0 moves no data.
		Result result = ExecuteCommand(cdb, dataDirection, 512
				* ataSectorCount);

		if (dataDirection == DataDirection.ddIn) {
			result.SetBytesResult();
		}
		return result;
	}

	/**
	 * Общее число секторов на диске
	 * 
	 * @return число секторов
	 */
	@Override
	public long SectorCount() {
		try {
			// A disk that cannot report its size reads as 0 sectors instead of throwing.
			return SectorCountInternal();
		} catch (UnsupportedOperationException e) {
			return 0;
		}
	}

	/**
	 * Восстановить Host protected area (HPA)
	 * 
	 * @return результат
	 */
	public Result RestoreHpa() {
		// The native maximum is read with the addressing mode the disk supports, then set as a
		// non-temporary maximum.
		Result hpaRes = LBA48Supported() ? ReadNativeMaxAddressExt()
				: ReadNativeMaxAddress();
		if (!hpaRes.OK())
			return hpaRes;
		long nativeMaxAddress = hpaRes.Number();
		long currentHpaRestriction = SectorCount() - 1;
		// Просто устанавливаем по LBA
		Result result = LBA48Supported() ? SetMaxAddressExt(
				nativeMaxAddress, false) : SetMaxAddress(nativeMaxAddress,
				false);
		if (result.Error() && currentHpaRestriction < 0x0FFFFFFF) {
			// Попытаться сделать постоянную настройку, если целевой объем HPA
			// достигается
			MakePowerCycle(); // Power cycle
			long address = nativeMaxAddress > 0x0FFFFFFF ? 0x0FFFFFFF
					: nativeMaxAddress;
			result = SetMaxAddress(address, true);
			currentHpaRestriction = address;
			if (currentHpaRestriction < nativeMaxAddress) {
				if (result.Error())
					result = SetMaxAddress(0x0fffffff - 2, true);
				else
					result = SetMaxAddressExt(nativeMaxAddress, false);
			} else
				result = SetMaxAddress(nativeMaxAddress, false);
		}
		return result;
	}

	/**
	 * Сделать перезагрузку диска
	 * 
	 * @return результат
	 */
	public ATAResult MakePowerCycle() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ATAResultWithData ReadVerifyLBA28(ATADeviceLocation Location,
			long LBA, short sectorCount, int timeout) {
		byte[] cdb = SCSIChannel.Create28BitCommand((byte) 0x40,
				DataDirection.ddNone, false, LBA, sectorCount);
		Result result = ExecuteCommand(cdb);
		ATAResultWithData r = Helper.ConvertToATAResultWithData(result);
		r.SetTime(r.Time() * 1000);
		return r;
	}

	@Override
	public ATAResultWithData ReadVerifyLBA48(ATADeviceLocation Location,
			long LBA, short sectorCount, int timeout) {
		byte[] cdb = SCSIChannel.Create48BitCommand((byte) 0x42,
				DataDirection.ddNone, false, LBA, sectorCount);
		Result result = ExecuteCommand(cdb);
		ATAResultWithData r = Helper.ConvertToATAResultWithData(result);
		r.SetTime(r.Time() * 1000);
		return r;
	}
}
