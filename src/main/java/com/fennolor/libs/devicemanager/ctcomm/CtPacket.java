/*
 * Builds the byte arrays for command packets sent to a device. Each packet is a three-byte header
 * followed by payload bytes: the constant 0x5a, the command ID, then the payload length. Each
 * nested subclass calls super.toBytes() to get an array with its ancestors' fields already filled
 * in. It then writes its own fields starting at super.payloadEnd(), and overrides payloadEnd() to
 * add its own width, so offsets stack up through the class chain. Constructors set payloadSize in
 * advance, which sizes the array, and most range checks run only when LibraryConfig.COMMON is set.
 * commandKey() gives an ID for each command; some audio commands fold their index and channel into
 * it.
 */
package com.fennolor.libs.devicemanager.ctcomm;

import com.fennolor.libs.devicemanager.base.LibraryConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A class for converting command packets to bytes
 */
class CtPacket
{
    /**
     * Read once when the class is initialised. When it is false, every range check guarded by it
     * is skipped, and out-of-range ints are cut to their low byte by the (byte) casts in
     * toBytes(). The payload-size check in PacketPayloadCommand is the only check that runs
     * whatever its value.
     */
    private static final boolean commonEnabled = LibraryConfig.COMMON;
	
    /**
     * Only the low 8 bits reach the packet: toBytes() casts it to a byte, and combineArgs masks it
     * with 0xff.
     */
    final int commandId;
    /**
     * Number of bytes after the three-byte header. It sizes the array in toBytes() and is sent as
     * the header's third byte, so each subclass constructor must pass the full payload width of
     * its whole class chain.
     */
    final int payloadSize;
	
    /**
     * Both limits are checked only against 0xff, since each value has to fit in one header byte. A
     * payloadSize of 256 is rejected when checks are on; when they are off it would be sent as
     * 0x00 while the array still holds 256 payload bytes.
     */
    CtPacket(int commandID, int payloadSize)
    {
        if (commonEnabled) 
        {
            if (commandID > 0xff) {
                throw new IllegalArgumentException("payload malformed, invalid commandID: " + commandID);
            }
            if (payloadSize > 0xff) {
                throw new IllegalArgumentException("payload malformed, invalid payloadSize: " + payloadSize);
            }
        }
        this.commandId = commandID;
        this.payloadSize = payloadSize;
    }

    /**
     * Little-endian low 16 bits; higher bits are dropped. For example 0x12345 gives {0x45, 0x23}.
     */
    static byte[] toWordBytes(int value)
    {
        return new byte[]{
			(byte)((value & 0xff)), 
			(byte)((value & 0xff00) >> 8)};
    }
    
    /**
     * Little-endian 32 bits, for example 0x12345678 gives {0x78, 0x56, 0x34, 0x12}. The arithmetic
     * shift on the top byte leaves sign bits above bit 7, but the byte cast drops them, so
     * 0x80000000 still gives 0x80 as the last byte.
     */
    static byte[] toDwordBytes(int value)
	{
        return new byte[] {
			(byte)((value & 0xff)), 
			(byte)((value & 0xff00) >> 8),
			(byte)((value & 0xff0000) >> 16),
			(byte)((value & 0xff000000) >> 24)};
    }
	
    //This function combines commandID with the 2 args in a neat package
    //Index can basically be thought of as another command ID
    //Only used in commands with an audioIndex
    final int combineArgs(int arg1, int arg2)
    {
		// Skipped when checks are off; the 0xff masks below then keep only the low byte of each
		// argument.
		if (commonEnabled) {
			if (arg1 > 0xff) {
				throw new IllegalArgumentException("arg1 too large!");
			}
            
			if (arg2 > 0xff) {
				throw new IllegalArgumentException("arg2 too large!");
			}
		}
        // Layout: commandId in bits 0 to 7, arg1 in bits 8 to 15, arg2 in bits 16 to 23, top byte
        // zero. For example commandId 0x23, arg1 4, arg2 2 give 0x00020423.
        return 0x00 |
			(commandId & 0xff) |
			((arg1 & 0xff) << 8) |
			((arg2 & 0xff) << 16) |
			(0x00 << 24);
    }
	
    /**
	 * This function builds and returns the packet: the header followed by room for the payload
	 */
    byte[] toBytes()
	{
        // Payload bytes start at zero, so any slot a subclass does not write goes out as 0x00.
        byte[] result = new byte[payloadSize + 3];
        result[0] = 0x5a;
        result[1] = (byte)commandId;
        // The cast keeps the low byte, which matches payloadSize whenever the constructor check
        // has run.
        result[2] = (byte)payloadSize;
        return result;
    }
	
	/**
	 * @return index after the part written by this class ends
	 */
	protected int payloadEnd()
	{
		// The header length. Subclasses add their own field widths on top, so the deepest override
		// returns the packet length or the next free index.
		return 3;
	}

    final String commandIdHex()
	{
        // No zero padding: command 0x01 gives "0x1" and 0xa3 gives "0xa3".
        return "0x" + Integer.toHexString(commandId);
    }
    
    /**
	 * This function can be overriden by child classes to
     * create an ID that is unique across all types of subcommands (audio/control/etc)
     * This ID is not the actual ID used to send to the device
     */
    int commandKey()
    {
        // Subclasses that share a command ID but differ by index override this to build a key with
        // combineArgs.
        return commandId;
    }


	// ================================================================================
	// Subcommands/child classes below
	// ================================================================================


	final static class VersionCommand extends CtPacket
	{
        final int typeCode, version;
        VersionCommand()
		{
            // Sends 5a 01 02 00 01: type code 0x00, then version 0x01.
            super(0x01, 2);
			// Runs the same checks a caller would use; the constants given here pass them.
			validateTypeAndVersion(0x00, 0x01);
			typeCode = 0x00;
			version = 0x01;
        }
		
        /**
         * Type must be 0x00 or 0x01, and version must be at most 0xff.
         */
        static void validateTypeAndVersion(int typeCode, int version) 
        {
            if (commonEnabled) {
                if (typeCode != 0x00 && typeCode != 0x01) {
					throw new IllegalArgumentException("invalid argument, unhandled Type: " + typeCode);
                }
                
                if (version > 0xff) {
                    throw new IllegalArgumentException("invalid argument, invalid version: " + version);
                }
            }
        }
		
        @Override
        final byte[] toBytes()
        {
            byte[] data = super.toBytes();
			// super.payloadEnd() calls CtPacket's version, which returns 3, not this class's
			// override. Calling payloadEnd() would return 5 and write past the end of the
			// five-byte array.
			data[super.payloadEnd()] = (byte)typeCode;
            data[super.payloadEnd()+1] = (byte)version;
            return data;
		}

        @Override
        protected final int payloadEnd()
        {
			// 3 + 2 = 5, the packet length.
			return super.payloadEnd() + 2;
        }
    }
    
    final static class MaxPayloadSizeCommand extends CtPacket
    {
		MaxPayloadSizeCommand()
		{
			// Header only, 5a 03 00. The other zero-payload commands below work the same way with
			// their own IDs.
			super(0x03, 0);
		}
    }
    
    final static class NumChannelsControlCommand extends CtPacket
	{
        NumChannelsControlCommand()
		{
			super(0x04, 0);
        }
    }
    
    final static class FeatureGroupSupportCommand extends CtPacket
	{
        FeatureGroupSupportCommand()
		{
			super(0x05, 0);
        }
    }
    
    final static class ToggleCommand extends CtPacket
	{
        final int control;
        ToggleCommand(boolean on)
		{
            // One payload byte: 5a 06 01 01 when on, 5a 06 01 00 when off.
            super(0x06, 1);
            control = !on ? 0x00 : 0x01;
        }
		
        /**
         * Accepts only 0x00 and 0x01; it is a static helper, separate from the boolean
         * constructor.
         */
        static void validateControl(int control) 
        {
            if (commonEnabled) {
                if (control != 0x01 && control != 0x00) {
                    throw new IllegalArgumentException("invalid argument, unhandled control: " + control);
                }
            }
        }
		
        /**
         * True only for exactly 0x01; any other value, including 0x02, counts as off.
         */
        static boolean isOn(int control) {
            return (control == 0x01);
        }
		
        @Override
        final byte[] toBytes()
		{
            byte[] data = super.toBytes();
            data[super.payloadEnd()] = (byte)control;
            return data;
        }
		
        @Override
        protected final int payloadEnd()
		{
            return super.payloadEnd() + 1;
        }
    }
    
    static class DeviceInfoBaseCommand extends CtPacket
	{
        final int value;
        DeviceInfoBaseCommand(int value, int payloadSize)
		{
            // All variants share command 0x07. The subclass passes a payloadSize that counts the
            // variant byte plus any bytes it adds after it.
            super(0x07, payloadSize);
			// The value byte selects the variant: 0x00 for DeviceInfoCommand, 0x01 for FirmwareInfoCommand, 0x02
			// for FirmwareVersionCommand.
			this.value = value;
        }
        
        @Override
        byte[] toBytes()
		{
            byte[] data = super.toBytes();
            // The variant byte goes at offset 3, straight after the header.
            data[super.payloadEnd()] = (byte)this.value;
            return data;
        }
		
        @Override
        protected int payloadEnd()
		{
            return super.payloadEnd() + 1;
        }
    }
    
    final static class DeviceInfoCommand extends DeviceInfoBaseCommand
	{
        DeviceInfoCommand()
		{
            // Sends 5a 07 01 00.
            super(0x00, 1);
        }
    }

    final static class FirmwareInfoCommand extends DeviceInfoBaseCommand
	{
        final int index;
        FirmwareInfoCommand(int index)
		{
            // Size 2 covers the variant byte 0x01 and the index byte, so index 5 sends 5a 07 02 01
            // 05.
            super(0x01, 2);
            this.index = index;
        }
        
        @Override
        final byte[] toBytes()
		{
            byte[] data = super.toBytes();
            // super.payloadEnd() here is DeviceInfoBaseCommand's 4, so the index follows the
            // variant byte.
            data[super.payloadEnd()] = (byte)index;
            return data;
		}

        @Override
        protected final int payloadEnd()
		{
            return super.payloadEnd() + 1;
        }
    }
    
    final static class FirmwareVersionCommand extends DeviceInfoBaseCommand
	{
        FirmwareVersionCommand()
		{
            // Sends 5a 07 01 02.
            super(0x02, 1);
        }
    }
    
    final static class CommitCommand extends CtPacket
	{
        CommitCommand()
		{
			super(0x08, 0);
		}
    }
    
    final static class UnavailableFeatureCommand extends CtPacket
	{
        final CtDevice.UnavailableFeatureType feature;
        UnavailableFeatureCommand(CtDevice.UnavailableFeatureType unavailable)
		{
            // One byte carrying feature.value. A null feature passes the constructor and fails
            // with a NullPointerException only in toBytes().
            super(0x09, 1);
            feature = unavailable;
        }

        @Override
        final byte[] toBytes()
		{
            byte[] data = super.toBytes();
            data[super.payloadEnd()] = (byte)feature.value;
            return data;
        }

        @Override
        protected final int payloadEnd()
		{
			return super.payloadEnd() + 1;
        }
    }
	
    final static class MalcolmFeatureSupportCommand extends CtPacket
	{
        MalcolmFeatureSupportCommand()
		{
			// Header only, 5a 10 00.
			super(0x10, 0);
        }
    }
    
    /*
     * These two commands ParamIdArrayCommand and ParamArrayCommand are used to
     * manipulate Malcolm module parameters
     * ParamIdArrayCommand only sends the parameter IDs, ParamArrayCommand also
     * sends a value for each of them
     */
	
    final static class ParamIdArrayCommand extends CtPacket
	{
        final MalcolmParam.ParamID[] params;
        final int count;
		
        ParamIdArrayCommand(MalcolmParam.ParamID[] params, int arrayLength)
		{
            // One count byte plus two bytes per parameter, so arrayLength 3 gives payloadSize 7
            // and a 10-byte packet. With checks on, arrayLength 128 or more already fails here,
            // because 2 * 128 + 1 = 257 exceeds the header limit.
            super(0x11, arrayLength*2+1);
			if (commonEnabled) {
				if (params == null) {
					throw new IllegalArgumentException("invalid argument, array can't be null!");
				}
				// Only the first arrayLength entries are sent; any later entries in the array are
				// ignored.
				if (params.length < arrayLength) {
					throw new IllegalArgumentException("invalid argument, array size should be >= arrayLength!");
				}
				if (arrayLength > 0xff) {
					throw new IllegalArgumentException("invalid argument, array too large!");
				}
			}
            this.params = params;
            this.count = arrayLength;
        }

        @Override
        final byte[] toBytes()
		{
            byte[] data = super.toBytes();
            // The count goes at offset 3, and entry i takes offsets 4 + 2i and 5 + 2i: for example
            // entry 2 uses offsets 8 and 9 of the 10-byte array.
            data[super.payloadEnd()] = (byte)count;
            for (int i=0; i<count; ++i) {
                // Each parameter value is split by MalcolmParam into two single bytes, which go
                // out in the order getModuleID, then getCommandID.
                data[super.payloadEnd()+1+i*2] = (byte)MalcolmParam.getModuleID(params[i].value);
                data[super.payloadEnd()+1+i*2+1] = (byte)MalcolmParam.getCommandID(params[i].value);
			}
            return data;
        }

        @Override
        protected final int payloadEnd()
		{
			// 3 + payloadSize, the full packet length.
			return super.payloadEnd() + this.payloadSize;
        }
    }

    final static class ParamArrayCommand extends CtPacket
	{
        final MalcolmParam[] params;
        final int count;
		
        ParamArrayCommand(MalcolmParam[] params, int arrayLength)
		{
            // The size comes from the whole array at six bytes per entry plus the count byte. For
            // example two entries give payloadSize 13 and a 16-byte packet. With checks on, more
            // than 42 entries exceed 0xff.
            super(0x12, params.length * 6 + 1);
			if (commonEnabled) {
				if (params == null) {
					throw new IllegalArgumentException("invalid argument, array can't be null!");
				}
				if (params.length < arrayLength) {
					throw new IllegalArgumentException("invalid argument, array size should be >= arrayLength!");
				}
				if (arrayLength > 0xff) {
					throw new IllegalArgumentException("invalid argument, array too large!");
				}
			}
			this.params = params;
			this.count = arrayLength;
        }

        @Override
        final byte[] toBytes()
		{
			byte[] data = super.toBytes();
			// The count byte comes from arrayLength, not from the array's length. Entry slots
			// beyond count stay zero.
			data[super.payloadEnd()] = (byte)count;
			float value;
            for (int i=0; i<count; ++i) {
                // Entry i takes offsets 4 + 6i to 9 + 6i: module byte, command byte, then four
                // float bytes.
                data[super.payloadEnd()+1+i*6] = (byte)MalcolmParam.getModuleID(params[i].ID.value);
				data[super.payloadEnd()+1+i*6+1] = (byte)MalcolmParam.getCommandID(params[i].ID.value);
				value = params[i].value;
				// IEEE 754 single precision in little-endian order, so 1.0f becomes 00 00 80 3f.
				byte[] valBytes = ByteBuffer.allocate(4).
					order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array();
				data[super.payloadEnd()+1+i*6+2] = valBytes[0];
				data[super.payloadEnd()+1+i*6+3] = valBytes[1];
				data[super.payloadEnd()+1+i*6+4] = valBytes[2];
				data[super.payloadEnd()+1+i*6+5] = valBytes[3];
			}
            return data;
        }

        @Override
        protected final int payloadEnd()
		{
			return super.payloadEnd() + this.payloadSize;
        }
    }

    final static class ControlListCommand extends CtPacket
	{
        ControlListCommand()
		{
			super(0x21, 0);
        }
    }
    
    /**
     * Header only, 5a 20 00.
     */
    final static class HardwareControlFeatureCommand extends CtPacket
	{
        HardwareControlFeatureCommand()
		{
			super(0x20, 0);
        }
    }
    
    final static class VolumeRangesCommand extends CtPacket
	{
        final int[] indexes;
        VolumeRangesCommand(int[] indexes)
		{
            // One count byte plus one byte per index; for example {2, 5} sends 5a 22 03 02 02 05.
            super(0x22, indexes.length + 1);
            if (commonEnabled) {
				if (indexes.length > 0xff) {
					throw new IllegalArgumentException("invalid argument, array too large!");
				}
				
				// Each index must fit in one byte; only values above 0xff are rejected.
				for (int t : indexes) {
					if (t > 0xff) {
						throw new IllegalArgumentException("invalid argument! index too large: "+t);
					}
                }
            }
            this.indexes = indexes;
        }

        @Override
        final byte[] toBytes()
		{
            byte[] data = super.toBytes();
            // The count goes at offset 3, and index i follows at offset 4 + i.
            data[super.payloadEnd()] = (byte)indexes.length;
            for (int i=0; i<indexes.length; ++i)
                data[super.payloadEnd()+1+i] = (byte)indexes[i];
            return data;
        }

        @Override
        protected final int payloadEnd()
		{
            return super.payloadEnd() + this.payloadSize;
        }
    }
    
    private static class IndexedValueBaseCommand extends CtPacket
	{
        final int operation;
        final int index;
        final int channel;
		
        IndexedValueBaseCommand(int operation, int indexID, int channel, int size)
		{
			// Command 0x23 for audio index and value requests. The subclass passes the full size,
			// which includes the two bytes written here.
			super(0x23, size);
			
			if (commonEnabled) {
				if (operation != 0x01 && operation != 0x00) {
					throw new IllegalArgumentException("invalid argument, unknown operation!");
				}
				
				if (indexID > 0xff) {
					throw new IllegalArgumentException("invalid argument, index too large!");
				}
				
				if (channel > 0xff) {
					throw new IllegalArgumentException("invalid argument, channel too large!");
				}
			}
            this.operation = operation;
            this.index = indexID;
            this.channel = channel;
        }
		
        @Override
        byte[] toBytes() 
        {
            byte[] data = super.toBytes();
            // Operation at offset 3 and index at offset 4. The subclasses use 0x01 to send an
            // index and 0x00 to send a value.
            data[super.payloadEnd()] = (byte)operation;
            data[super.payloadEnd()+1] = (byte)index;
            return data;
        }
        
        @Override
        protected int payloadEnd()
        {
            return super.payloadEnd() + 2;
        }
    }
    
    final static class AudioIndexCommand extends IndexedValueBaseCommand
	{
        AudioIndexCommand(int audioIndex, int channel)
		{
            // Channel 0 means no channel byte. Index 4 on channel 0 sends 5a 23 02 01 04; on
            // channel 2 it sends 5a 23 03 01 04 02.
            super(0x01, audioIndex, channel, 2 + (channel == 0 ? 0 : 1));
        }

        @Override
        final byte[] toBytes()
		{
            byte[] data = super.toBytes();
            // This must match the size chosen in the constructor: with channel 0 there is no slot
            // at offset 5.
            if (channel != 0)
                data[super.payloadEnd()] = (byte)channel;
            return data;
        }

        @Override
        protected final int payloadEnd()
		{
            return super.payloadEnd() + (channel != 0 ? 1 : 0);
        }
    }

    final static class AudioValueCommand extends IndexedValueBaseCommand
	{
        final boolean useFloat;
        final int intValue;
        final float floatValue;
		
        AudioValueCommand(int audioIndex, int channel, boolean useFloat, int intValue, float floatValue)
		{
			// Two header-following bytes from the base, a two-byte value, then an optional channel
			// byte: 4 without a channel, 5 with one.
			super(0x00, audioIndex, channel, 4 + (channel == 0 ? 0 : 1));
			
			if (commonEnabled) {
	            // Only the upper bound is checked; intValue is sent only when useFloat is false.
	            if (intValue > 0xffff) {
					throw new IllegalArgumentException("invalid argument, newVal too large!");
				}
			}
            this.useFloat = useFloat;
            this.intValue = intValue;
            this.floatValue = floatValue;
        }

        @Override
        final byte[] toBytes()
		{
            byte[] data = super.toBytes();
            byte[] bytes;
			if (!useFloat) {
				// Little-endian 16 bits, so 300 becomes 2c 01.
				bytes = toWordBytes(intValue);
            } else {
                // fixed point: fraction in 1/256 steps, then the integral part
                float value = floatValue;
				// The cast truncates toward zero, so 2.75 gives 2 and -1.5 gives -1.
				int integral = (int)value;
                value -= integral;
                // The leftover fraction is scaled to 1/256 steps: 0.75 gives 192, which is 0xc0,
                // so 2.75 is sent as c0 02.
                int frac = (int)(value * 256);
                // For negative input the fraction is negative. For example -1.5 leaves -0.5, which
                // scales to -128 and is flipped to 128; the integral -1 is sent as 0xff, giving 80
                // ff.
                if (frac < 0)
                    frac = -frac;
				bytes = new byte[]{(byte)(frac), (byte)integral};
            }

            // super.payloadEnd() is IndexedValueBaseCommand's 5, so the value takes offsets 5 and
            // 6 after the operation and index.
            data[super.payloadEnd()] = bytes[0];
            data[super.payloadEnd()+1] = bytes[1];

            // The optional channel takes offset 7, the last slot of the nine-byte packet.
            if (channel != 0)
                data[super.payloadEnd()+2] = (byte)channel;
            return data;
        }

        @Override
        protected final int payloadEnd()
		{
            return super.payloadEnd() + 2 + (channel != 0 ? 1 : 0);
        }

        @Override
        final int commandKey()
		{
            // Packs 0x23, the index and the channel: index 4 on channel 2 gives 0x00020423, so
            // each index and channel pair gets its own key.
            return combineArgs(index, channel);
        }
    }
    
    final static class AudioQueryCommand extends IndexedOperationBaseCommand
	{
        AudioQueryCommand(int audioIndex)
		{
            // Uses the base's default of operation 0x01 with no extra bytes: index 4 sends 5a 24
            // 02 01 04.
            super(audioIndex);
        }
    }
    
    private static class IndexedOperationBaseCommand extends CtPacket
	{
        final int operation;
        final int index;
        IndexedOperationBaseCommand(int index)
		{
            // Default form: operation 0x01 and a two-byte payload holding the operation and index.
            this(0x01, index, 2);
        }
		
        IndexedOperationBaseCommand(int operation, int index, int size)
		{
            // Command 0x24. The size comes from the caller so subclasses can append bytes after
            // the index.
            super(0x24, size);
			
            if (commonEnabled) {
				if (operation != 0x01 && operation != 0x00) {
					throw new IllegalArgumentException("invalid argument, unknown operation!");
				}
			
				if (index > 0xff) {
					throw new IllegalArgumentException("invalid argument, index too large!");
				}
			}
            this.operation = operation;
            this.index = index;
        }
        
        @Override
        byte[] toBytes()
		{
            byte[] data = super.toBytes();
            data[super.payloadEnd()] = (byte)operation;
            data[super.payloadEnd()+1] = (byte)index;
            return data;
        }

        @Override 
        protected int payloadEnd()
		{
            return super.payloadEnd() + 2;
        }
    }
    
    final static class AudioFlagCommand extends IndexedOperationBaseCommand
	{
        final boolean enabled;
        AudioFlagCommand(int index, boolean enabled)
		{
            // Operation 0x00 and three payload bytes: operation, index, then the flag.
            super(0x00, index, 3);
            this.enabled = enabled;
        }

        @Override
        final byte[] toBytes()
		{
            byte[] data = super.toBytes();
            // super.payloadEnd() is 5 here, so the flag is the last byte, as in 5a 24 03 00 04 01.
            data[super.payloadEnd()] = (byte)(enabled ? 0x01 : 0x00);
            return data;
        }

        @Override
        protected final int payloadEnd()
		{
            return super.payloadEnd() + 1;
        }
        
        @Override
        final int commandKey()
		{
            // Packs 0x24 with the index and a zero top argument. Its low byte 0x24 keeps these
            // keys apart from AudioValueCommand's 0x23 keys.
            return combineArgs(index, 0x00);
        }
    }
    
    final static class HardwareButtonCommand extends HardwareButtonBaseCommand
	{
        final CtDevice.HardwareButtonID buttonId;
        final CtDevice.HardwareButtonState buttonState;
		
        HardwareButtonCommand(CtDevice.HardwareButtonID buttonID, CtDevice.HardwareButtonState state)
		{
			// The no-argument base constructor fixes operation 0 and reserves three payload bytes:
			// operation, button ID and state.
			super();
            this.buttonId = buttonID;
            this.buttonState = state;
        }

        @Override
        final byte[] toBytes()
		{
            byte[] data = super.toBytes();
            // Offsets 4 and 5 follow the operation byte: 5a 26 03 00 id state.
            data[super.payloadEnd()] = (byte)this.buttonId.value;
            data[super.payloadEnd()+1] = (byte)this.buttonState.value;
            return data;
        }
        
        @Override
        protected final int payloadEnd()
		{
            return super.payloadEnd() + 2;
        }
    }
    
    /**
	 * Base class for the 0x26 hardware button commands
     * The no-argument constructor reserves room for a button ID and state
     */
    static class HardwareButtonBaseCommand extends CtPacket
	{
        final int operation;
		
		HardwareButtonBaseCommand()
		{
			// The size includes two bytes that only HardwareButtonCommand fills; used on its own,
			// the packet would send them as zeros.
			super(0x26, 3);
			validateOperation(0);
			operation = 0;
		}
		
        HardwareButtonBaseCommand(int operation)
		{
			// One payload byte holding just the operation. validateOperation throws before the
			// constructor returns, so no instance keeps an unhandled value.
			super(0x26, 1);
			this.operation = operation;
			validateOperation(operation);
        }
        
        /**
         * Accepts only operations 0 to 4.
         */
        static void validateOperation(int operation)
		{
            if (commonEnabled) {
                if(operation != 2 && 
					operation != 1 &&
					operation != 3 && 
					operation != 4 && 
					operation != 0)
				{
                    throw new IllegalArgumentException("invalid argument, unhandled operation: " + operation);
                }
            }
        }

        @Override
        byte[] toBytes()
		{
            byte[] data = super.toBytes();
            data[super.payloadEnd()] = (byte)operation;
            return data;
        }
        
        @Override
        protected int payloadEnd()
		{
            return super.payloadEnd() + 1;
        }
    }
    
    final static class BatteryLevelCommand extends CtPacket
	{
        final int operation;
        BatteryLevelCommand(int state)
		{
            // One byte that must be 1 or 2 when checks are on: 5a 27 01 op.
            super(0x27, 1);
            validateOperation(state);
            this.operation = state;
        }

        static void validateOperation(int state)
		{
            if (commonEnabled) {
				if (state != 2 && state != 1)
					throw new IllegalArgumentException("invalid argument, unhandled operation: " + state);
			}
        }

        @Override
        final byte[] toBytes()
		{
            byte[] data = super.toBytes();
            data[super.payloadEnd()] = (byte)operation;
            return data;
        }

        @Override
        protected final int payloadEnd()
		{
            return super.payloadEnd() + 1;
        }
    }
    
    final static class BatteryStatusCommand extends CtPacket
	{
        final int operation;
        BatteryStatusCommand(int operation)
		{
            // Same layout and allowed values as BatteryLevelCommand, under command 0x28.
            super(0x28, 1);
            validateOperation(operation);
            this.operation = operation;
        }
        
        static void validateOperation(int operation)
		{
            if (commonEnabled) {
				if (operation != 2 && operation != 1)
                    throw new IllegalArgumentException("invalid argument, unhandled operation: " + operation);
			}
        }

        @Override
        final byte[] toBytes()
		{
            byte[] data = super.toBytes();
            data[super.payloadEnd()] = (byte)operation;
            return data;
        }
        
        @Override
        protected final int payloadEnd()
		{
            return super.payloadEnd() + 1;
        }
    }
    
    final static class AdvancedControlFeatureCommand extends CtPacket {
        AdvancedControlFeatureCommand()
		{
            // Header only, 5a 30 00.
            super(0x30, 0);
        }
    }
    
    static class BoolBaseCommand extends CtPacket
	{
        final int flag;

        BoolBaseCommand()
		{
            // Flag 0x01 alone: 5a 31 01 01.
            super(0x31, 1);
            flag = 0x01;
        }

        /**
		 * The parameter only selects this overload, which reserves room
         * for one more payload byte
         */
        BoolBaseCommand(byte unused)
		{
            // Flag 0x00 and a second byte that BoolCommand fills at offset 4.
            super(0x31, 2);
			flag = 0x00;
        }

        @Override
        byte[] toBytes()
		{
            byte[] data = super.toBytes();
            data[super.payloadEnd()] = (byte)flag;
            return data;
        }

        @Override
        protected int payloadEnd()
		{
            return super.payloadEnd() + 1;
        }
    }
    
    final static class BoolCommand extends BoolBaseCommand
	{
        final boolean onOrOff;
        BoolCommand(boolean onOrOff)
		{
			// Picks the two-byte overload, so true sends 5a 31 02 00 01 and false sends 5a 31 02
			// 00 00.
			super((byte)0);
            this.onOrOff = onOrOff;
        }

        @Override
        final byte[] toBytes()
		{
            byte[] data = super.toBytes();
            data[super.payloadEnd()] = (byte)(onOrOff ? 0x01 : 0x00);
            return data;
        }

        @Override
        protected final int payloadEnd()
		{
            return super.payloadEnd() + 1;
        }
    }

    static class IntValueBaseCommand extends CtPacket {
        final int flag;

        IntValueBaseCommand() {
            // Flag 0x01 alone: 5a 3b 01 01.
            super(0x3b, 1);
            flag = 0x01;
        }

        IntValueBaseCommand(byte unused) {
            // Flag 0x02 followed by four bytes that IntValueCommand fills at offsets 4 to 7.
            super(0x3b, 5);
            flag = 0x02;
        }

        @Override
        byte[] toBytes() {
            byte[] data = super.toBytes();
            data[super.payloadEnd()] = (byte)flag;
            return data;
        }

        @Override
        protected int payloadEnd() {
            return super.payloadEnd() + 1;
        }
    }

    final static class IntValueCommand extends IntValueBaseCommand
	{
        final int value;
        IntValueCommand(int value)
		{
            super((byte)0x00);
            this.value = value;
        }

        @Override
        final byte[] toBytes()
		{
            byte[] data = super.toBytes();
            // Little-endian 32 bits, so 1000 sends 5a 3b 05 02 e8 03 00 00.
            byte[] values = toDwordBytes(this.value);
            data[super.payloadEnd()] = values[0];
            data[super.payloadEnd()+1] = values[1];
            data[super.payloadEnd()+2] = values[2];
            data[super.payloadEnd()+3] = values[3];
            return data;
        }

        @Override
        protected final int payloadEnd()
		{
            return super.payloadEnd() + 4;
        }
    }
	
    static class AdvancedControl2BaseCommand extends CtPacket {
        final int flag;

        AdvancedControl2BaseCommand() {
            // Flag 0x00 alone: 5a 90 01 00.
            super(0x90, 1);
            flag = 0x00;
        }

        AdvancedControl2BaseCommand(byte unused) {
            // Flag 0x01 followed by four bytes that AdvancedControl2SubFeatureCommand fills.
            super(0x90, 5);
            flag = 0x01;
        }

        @Override
        byte[] toBytes() {
            byte[] data = super.toBytes();
            data[super.payloadEnd()] = (byte)flag;
            return data;
        }

        @Override
        protected int payloadEnd() {
            return super.payloadEnd() + 1;
        }
    }
    
    final static class ResetCommand extends CtPacket
	{
        final int value;
        ResetCommand()
		{
            // Fixed payload byte 0x01: 5a 9b 01 01.
            super(0x9b, 1);
            value = 0x01;
        }
        
        @Override
        final byte[] toBytes() {
            byte[] data = super.toBytes();
            data[super.payloadEnd()] = (byte)value;
            return data;
        }

        @Override
        protected final int payloadEnd()
		{
            return super.payloadEnd() + 1;
        }
    }
    
    final static class AdvancedControl2SubFeatureCommand extends AdvancedControl2BaseCommand
	{
        final int value;
        AdvancedControl2SubFeatureCommand(int value)
		{
            super((byte)0x00);
            this.value = value;
        }

        @Override
        final byte[] toBytes()
		{
            byte[] data = super.toBytes();
            // Little-endian 32 bits at offsets 4 to 7, after the flag byte 0x01.
            byte[] values = toDwordBytes(this.value);
            for (int i=0; i<4; ++i)
                data[super.payloadEnd()+i] = values[i];
            return data;
        }

        @Override
        protected final int payloadEnd()
		{
            return super.payloadEnd() + 4;
        }
    }
    
    final static class SdCardMemoryInfoCommand extends CtPacket
	{
        final int value;
        SdCardMemoryInfoCommand()
		{
			// Fixed payload byte 0x01: 5a 9e 01 01.
			super(0x9e, 1);
			value = 0x01;
        }
        
        @Override
        final byte[] toBytes() {
            byte[] data = super.toBytes();
            data[super.payloadEnd()] = (byte)value;
            return data;
        }
        
        @Override
        protected final int payloadEnd()
		{
            return super.payloadEnd() + 1;
        }
    }
    
    final static class SdCardOperationCommand extends CtPacket
	{
        final CtDevice.SDCardOperation sdOperation;
        SdCardOperationCommand(CtDevice.SDCardOperation sdOperation)
		{
            // One byte carrying sdOperation.value; it is read only in toBytes().
            super(0x9d, 1);
            this.sdOperation = sdOperation;
        }
        @Override
        final byte[] toBytes()
		{
            byte[] data = super.toBytes();
            data[super.payloadEnd()] = (byte)sdOperation.value;
            return data;
        }
        @Override
        protected final int payloadEnd()
		{
            return super.payloadEnd() + 1;
        }
    }
    
    static class ModeBaseCommand extends CtPacket
	{
        final int operation;
		
		ModeBaseCommand()
		{
			// Operation 0x01 alone: 5a 9c 01 01.
			this(0x01, 1);
		}
		
        ModeBaseCommand(int operation, int size)
		{
            // Command 0x9c. The operation must be 0x00 or 0x01 when checks are on.
            super(0x9c, size);
            if (commonEnabled) {
				if (operation != 0x01 && operation != 0x00) {
					throw new IllegalArgumentException("invalid argument, unhandled operation: " + operation);
				}
			}
			this.operation = operation;
        }

        @Override
        byte[] toBytes()
		{
            byte[] data = super.toBytes();
            data[super.payloadEnd()] = (byte)operation;
            return data;
        }

        @Override
        protected int payloadEnd()
		{
            return super.payloadEnd() + 1;
        }
    }
    
    final static class DeviceModeCommand extends ModeBaseCommand {
		
        final CtDevice.DeviceModeID deviceMode;
        DeviceModeCommand(CtDevice.DeviceModeID deviceMode)
		{
			// Operation 0x00 plus the mode byte at offset 4: 5a 9c 02 00 mode.
			super(0x00, 2);
			this.deviceMode = deviceMode;
        }
        
        @Override
        final byte[] toBytes()
		{
            byte[] data = super.toBytes();
            data[super.payloadEnd()] = (byte)deviceMode.value;
            return data;
        }
        
        @Override
        protected final int payloadEnd()
		{
            return super.payloadEnd() + 1;
        }
    }
    
    
    
    static class AudioPromptBaseCommand extends CtPacket {
        final int operation;
        
        AudioPromptBaseCommand() {
            // Operation 0x01 alone: 5a 99 01 01.
            this(0x01, 1);
        }
        AudioPromptBaseCommand(int operation, int size) {
            super(0x99, size);
			
			if (commonEnabled) {
				if (operation != 0x01 && operation != 0x00) {
					throw new IllegalArgumentException("invalid argument, unhandled operation: " + operation);
				}
			}
            this.operation = operation;
        }
        
        @Override
        byte[] toBytes() {
            byte[] data = super.toBytes();
            data[super.payloadEnd()] = (byte)operation;
            return data;
        }

        @Override
        protected int payloadEnd() {
            return super.payloadEnd() + 1;
        }
    }
    
    final static class AudioPromptStateCommand extends AudioPromptBaseCommand {
        final CtDevice.AudioPromptState promptState;
        AudioPromptStateCommand(CtDevice.AudioPromptState promptState) {
            // Operation 0x00 plus the prompt state at offset 4: 5a 99 02 00 state.
            super(0x00, 2);
            this.promptState = promptState;
        }
        
        @Override
        final byte[] toBytes() {
            byte[] data = super.toBytes();
            data[super.payloadEnd()] = (byte)promptState.value;
            return data;
        }
        
        
        @Override
        protected final int payloadEnd()  {
            return super.payloadEnd() + 1;
        }
    }
    
    final static class TypeCommand extends CtPacket {
		final int typeCode;
        final int mode;
        
		TypeCommand(int mode) {
			// The type code is fixed at 0x01 and the mode must be 0 or 1, so mode 1 sends 5a 97 02
			// 01 01.
			super(0x97, 2);
            if (commonEnabled) {
				if (mode != 0x00 && mode != 0x01) {
					throw new IllegalArgumentException("invalid argument, unhandled type: " + mode);
            	}
			}

			typeCode = 0x01;
            this.mode = mode;
        }
		
        @Override
        final byte[] toBytes() {
            byte[] data = super.toBytes();
			data[super.payloadEnd()] = (byte)typeCode;
            data[super.payloadEnd()+1] = (byte)mode;
            return data;
        }

        @Override
        protected final int payloadEnd() {
			return super.payloadEnd() + 2;
        }
    }

    final static class PacketIdCommand extends CtPacket {
        final int packetId;

        PacketIdCommand(int packetId) {
            super(0x65, 2);
            this.packetId = packetId;
        }

        @Override
        final byte[] toBytes() {
            byte[] data = super.toBytes();
            // Little-endian 16 bits: ID 0x0102 sends 5a 65 02 02 01.
            byte[] idBytes = toWordBytes(packetId);
            data[super.payloadEnd()] = idBytes[0];
            data[super.payloadEnd()+1] = idBytes[1];
            return data;
        }

        @Override
        protected final int payloadEnd() {
            return super.payloadEnd() + 2;
        }
    }

    /**
     * Payload is the packet ID followed by a counting byte pattern
     */
    final static class PacketPayloadCommand extends CtPacket {
        final int packetId;

        PacketPayloadCommand(int packetId, int payloadSize) {
            super(0x64, payloadSize);
            // Runs whatever commonEnabled holds, but only after the super constructor. With checks
            // on, a size over 0xff is rejected there first.
            if (payloadSize < 2) {
                throw new IllegalArgumentException("payload size must be at least 2 to hold the packet ID!");
            }
            this.packetId = packetId;
        }

        @Override
        final byte[] toBytes() {
            byte[] data = super.toBytes();
            byte[] idBytes = toWordBytes(packetId);
            int index = super.payloadEnd();
            data[index++] = idBytes[0];
            data[index++] = idBytes[1];
            // After the two ID bytes at offsets 3 and 4, bytes count up from 0. For example
            // payloadSize 5 gives id-low, id-high, 00, 01, 02.
            for (int i=0; i<payloadSize-2; ++i)
                data[index+i] = (byte)i;
            return data;
        }

        @Override
        protected final int payloadEnd() {
            return super.payloadEnd() + this.payloadSize;
        }
    }

    /**
     * Payload is a fixed counting byte pattern of 200 bytes
     */
    final static class FixedPatternCommand extends CtPacket {
        FixedPatternCommand() {
            // A 203-byte packet: the header plus 200 payload bytes.
            super(0x88, 200);
        }

        @Override
        final byte[] toBytes() {
            byte[] data = super.toBytes();
            // Bytes 0 to 199 in order; the last one is 0xc7.
            for (int i=0; i<200; ++i)
                data[super.payloadEnd()+i] = (byte)i;
            return data;
        }

        @Override
        protected final int payloadEnd() {
            return super.payloadEnd() + 200;
        }
    }
    
    
    
	// ==================================================
	// Audio presets
	// ==================================================


    static class AudioPresetBaseCommand extends CtPacket {
        final int operation;
        final CtDevice.AudioPresetType preset;
        /**
         * Default size 2 covers only the operation and preset bytes.
         */
        AudioPresetBaseCommand(int operation, CtDevice.AudioPresetType preset) {
            this(operation, preset, 2);
        }
        AudioPresetBaseCommand(int operation, CtDevice.AudioPresetType preset, int size) {
            // Command 0x9f. Unlike the other families, this constructor does not check the
            // operation or the size.
            super(0x9f, size);
            this.operation = operation;
            this.preset = preset;
        }

        @Override
        byte[] toBytes() {
            byte[] data = super.toBytes();
            data[super.payloadEnd()] = (byte)operation;
            data[super.payloadEnd()+1] = (byte)preset.value;
            return data;
        }

        @Override
        protected int payloadEnd() {
            return super.payloadEnd() + 2;
        }
    }
    final static class AudioPresetVoiceFxQueryCommand extends AudioPresetBaseCommand {
        AudioPresetVoiceFxQueryCommand(CtDevice.AudioPresetType preset) {
            // Operation 1 with no extra bytes: 5a 9f 02 01 preset.
            super(1, preset);
        }
    }
    final static class AudioPresetVoiceFxCommand extends AudioPresetBaseCommand {
        final CtDevice.VoiceFxType voiceFx;
        AudioPresetVoiceFxCommand(CtDevice.AudioPresetType preset, CtDevice.VoiceFxType voiceFx) {
            // Operation 0x00; size 4 adds a two-byte voice effect value.
            super(0x00, preset, 4);
            this.voiceFx = voiceFx;
        }

        @Override
        final byte[] toBytes() {
            byte[] data = super.toBytes();
            // Little-endian 16 bits at offsets 5 and 6, after the operation and preset bytes.
            byte[] fxValue = toWordBytes(voiceFx.value);
            data[super.payloadEnd()] = fxValue[0];
            data[super.payloadEnd()+1] = fxValue[1];
            return data;
        }

        @Override
        protected final int payloadEnd() {
            return super.payloadEnd() + 2;
        }
    }
    final static class AudioPresetListCommand extends AudioPresetBaseCommand {
        AudioPresetListCommand(CtDevice.AudioPresetType preset) {
            // Operation 3 with no extra bytes.
            super(3, preset);
        }
    }
    final static class AudioPresetPreviewQueryCommand extends AudioPresetBaseCommand {
        AudioPresetPreviewQueryCommand(CtDevice.AudioPresetType preset) {
            // Operation 5 with no extra bytes.
            super(5, preset);
        }
    }
    final static class AudioPresetPreviewCommand extends AudioPresetBaseCommand {
        final boolean enabled;
        AudioPresetPreviewCommand(CtDevice.AudioPresetType preset, boolean enabled) {
            // Operation 4; size 3 adds one flag byte at offset 5.
            super(4, preset, 3);
            this.enabled = enabled;
        }

        @Override
        final byte[] toBytes() {
            byte[] data = super.toBytes();
            data[super.payloadEnd()] = (byte)(enabled ? 0x01 : 0x00);
            return data;
        }

        @Override
        protected final int payloadEnd() {
            return super.payloadEnd() + 1;
        }
    }

	final static class LightStripSubFeatureSupportCommand extends LightStripBaseCommand
	{
		LightStripSubFeatureSupportCommand()
		{
			// Operation 0 alone: 5a a3 01 00.
			super(0);
		}
	}
	
	final static class LightStripSubFeatureStatusCommand extends LightStripBaseCommand
	{
        final int value;
		LightStripSubFeatureStatusCommand(int value)
		{
			// Operation 1 plus one value byte at offset 4.
			super(1, 2);
			this.value = value;
		}

		@Override
		final byte[] toBytes()
		{
			byte[] data = super.toBytes();
			data[super.payloadEnd()] = (byte)this.value;
			return data;
        }

		@Override
		protected final int payloadEnd()
		{
			return super.payloadEnd() + 1;
		}
	}
	
	final static class LightStripSubFeatureStatusQueryCommand extends LightStripBaseCommand
	{
		LightStripSubFeatureStatusQueryCommand()
		{
			// Operation 2 alone.
			super(2);
		}
	}
	
	final static class LightStripPaletteCommand extends LightStripBaseCommand
	{
        final int value;
        final CtDevice.LightStripColor[] entries;
		LightStripPaletteCommand(int value)
		{
			// Size 4 covers the operation, a two-byte value and a zero count, with no color
			// entries.
			super(3, 4);
			this.value = value;
			this.entries = null;
        }
		
		LightStripPaletteCommand(int value, CtDevice.LightStripColor[] list)
		{
			// Three bytes per color plus the operation, value and count bytes, so two colors give
			// payloadSize 10. With checks on, more than 83 colors exceed 0xff.
			super(3, 3 * list.length + 4);
			this.value = value;
			this.entries = list;
		}
		
		@Override
		final byte[] toBytes()
		{
			byte[] data = super.toBytes();
			// The value is little-endian at offsets 4 and 5, the count at 6, and color triples
			// start at 7.
			byte[] bytes = toWordBytes(this.value);
			data[super.payloadEnd()] = bytes[0];
			data[super.payloadEnd()+1] = bytes[1];
			data[super.payloadEnd()+2] = (byte)(entries != null ? entries.length : 0);
            if (entries != null) {
                int index = super.payloadEnd() + 3;
				for (CtDevice.LightStripColor entry : this.entries) {
					// The red, green and blue bytes are copied as they are, in that order.
					data[index++] = entry.red;
					data[index++] = entry.green;
                    data[index++] = entry.blue;
				}
			}
			return data;
		}

		@Override
		protected final int payloadEnd()
		{
			// 4 + 3 + 3n, which equals the packet length. For example 3 + 3 + 4 + 6 = 16 for two
			// colors.
			return super.payloadEnd() + 3 + (entries != null ? entries.length : 0) * 3;
		}
	}
	
	final static class LightStripPaletteQueryCommand extends LightStripBaseCommand
	{
        final int value;
		LightStripPaletteQueryCommand(int value)
		{
			// Operation 4 plus one value byte at offset 4.
			super(4, 2);
			this.value = value;
		}

		@Override
		final byte[] toBytes()
		{
			byte[] data = super.toBytes();
			data[super.payloadEnd()] = (byte)value;
			return data;
		}

		@Override
		protected final int payloadEnd()
		{
			return super.payloadEnd() + 1;
		}
	}
	
	final static class LightStripPreviewPaletteCommand extends LightStripBaseCommand
	{
		final CtDevice.LightStripColor[] entries;
		LightStripPreviewPaletteCommand(CtDevice.LightStripColor[] colorList)
		{
			// Operation 5, a count byte and three bytes per color: two colors give payloadSize 8.
			super(5, 3 * colorList.length + 2);
			this.entries = colorList;
		}
		
		@Override
		final byte[] toBytes()
		{
			byte[] data = super.toBytes();
			// The count goes at offset 4 and color triples start at offset 5.
			data[super.payloadEnd()] = (byte)this.entries.length;
			int index = super.payloadEnd()+1;
			for (CtDevice.LightStripColor val : entries) {
				data[index++] = val.red;
				data[index++] = val.green;
				data[index++] = val.blue;
			}
			return data;
		}

		@Override
		protected final int payloadEnd()
		{
			return super.payloadEnd() + 1 + this.entries.length*3;
		}
	}
	
	final static class LightStripPreviewPatternCommand extends LightStripBaseCommand
	{
        final int value;
		LightStripPreviewPatternCommand(int value)
		{
			// Operation 6 plus a two-byte little-endian value at offsets 4 and 5.
			super(6, 3);
			this.value = value;
		
		}

		@Override
		final byte[] toBytes()
		{
			byte[] data = super.toBytes();
			byte[] bytes = toWordBytes(this.value);
			data[super.payloadEnd()] = bytes[0];
			data[super.payloadEnd()+1] = bytes[1];
			return data;
		}

		@Override
		protected final int payloadEnd()
		{
			return super.payloadEnd() + 2;
        }
	}
	
	final static class LightStripPresetPatternsCommand extends LightStripBaseCommand
	{
		LightStripPresetPatternsCommand()
		{
			// Operation 7 alone.
			super(7);
		}
	}
	
	static class LightStripBaseCommand extends CtPacket
	{
		final int operation;
		
		LightStripBaseCommand(int operation)
		{
			this(operation, 1);
		}
		
		LightStripBaseCommand(int operation, int payloadSize)
		{
			// Command 0xa3. The subclass passes the full size, which includes the operation byte
			// written here.
			super(0xa3, payloadSize);
			validateOperation(operation);
			this.operation = operation;
		}
		
		static void validateOperation(int operation)
		{
            if (commonEnabled) {
				// Accepts only operations 0 to 7.
				if (operation != 0 && operation != 1 && operation != 2 && operation != 3 &&
						operation != 4 && operation != 5 && operation != 6 && operation != 7) {
					throw new IllegalArgumentException("invalid argument, unhandled operation: " + operation);
				}
			}
		}
		
		@Override
        byte[] toBytes()
		{
            byte[] data = super.toBytes();
            data[super.payloadEnd()] = (byte)operation;
            return data;
        }
		
        @Override
        protected int payloadEnd()
		{
            return super.payloadEnd() + 1;
        }
	}

	
	// ==============================================================================
	
	/* Malcolm profile commands */
	
	final static class MalcolmProfileCommand extends MalcolmProfileBaseCommand
	{
		final int index;
		
		MalcolmProfileCommand(CtDevice.MalcolmProfileType device, int index)
		{
			// Picks the overload that sets operation 0x00 and three payload bytes, leaving offset
			// 5 for the index: 5a 1a 03 00 code index.
			super(device, (byte)0);
			if (commonEnabled)
			{
				// Only values above 0xff are rejected; the index is sent as one byte.
				if (index > 0xff) 
				{
					throw new IllegalArgumentException("invalid argument, index too large!");
				}
			}
			this.index = index;
		}

        @Override
        final byte[] toBytes() 
        {
            byte[] data = super.toBytes();
			data[super.payloadEnd()] = (byte)index;
			return data;
        }

        @Override
        protected final int payloadEnd()
		{
            return super.payloadEnd() + 1;
        }
	}
	
	static class MalcolmProfileBaseCommand extends CtPacket
	{
		final int operation;
		final CtDevice.MalcolmProfileType target;
		
		/**
		 * Private, so only the two overloads below choose the operation and size pairs.
		 */
		private MalcolmProfileBaseCommand(int operation, CtDevice.MalcolmProfileType device, int size)
		{
			super(0x1a, size);
			if (commonEnabled) {
				if (operation != 0x01 && operation != 0x00) {
					throw new IllegalArgumentException("invalid argument, unknown operation!");
				}
			}
			this.operation = operation;
			this.target = device;
		}
		
		MalcolmProfileBaseCommand(CtDevice.MalcolmProfileType device)
		{
			// Operation 0x01 with the profile code alone: 5a 1a 02 01 code.
			this(0x01, device, 2);
        }
		
		MalcolmProfileBaseCommand(CtDevice.MalcolmProfileType device, byte unused)
		{
			// Operation 0x00 with room for one more byte, which MalcolmProfileCommand fills.
			this(0x00, device, 3);
        }
		
		@Override
        byte[] toBytes()
		{
            byte[] data = super.toBytes();
            data[super.payloadEnd()] = (byte)operation;
            // The profile code goes at offset 4, after the operation byte.
            data[super.payloadEnd()+1] = (byte)target.code;
            return data;
        }
        
        @Override
        protected int payloadEnd()
		{
            return super.payloadEnd() + 2;
        }
	}
	
}
