/*
 * Loads a byte block from a bundled resource and decodes little-endian integers and masked,
 * zero-terminated strings from it through one read cursor. Each read advances position by the
 * bytes it consumes, so callers must read in the block's exact layout. Reading past the end throws
 * ArrayIndexOutOfBoundsException.
 */
import java.io.InputStream;

public class DataReader
{
	public byte[] data;
	private int position = 0;
	private int length;

	// =========================================================================
	public int getPosition()
	{
		return position;
	}

	// =========================================================================
	public void setPosition( int pos )
	{
		position = pos;
	}

	// =========================================================================
	public int getLength()
	{
		return length;
	}

	// =========================================================================
	public void skip( int count )
	{
		position += count;
	}

	// =========================================================================
	public byte readByte()
	{
		byte value = data[position];
		position += 1;
		return value;
	}

	// =========================================================================
	public int readUnsignedByte()
	{
		// Masks to 0..255, so byte 0xF0 returns 240 rather than the -16 that readByte gives.
		return data[position++] & 0xFF;
	}

	// =========================================================================
	public void readBytes( byte array[], int count )
	{
		for( int i = 0; i < count; i++ )
		{
			array[i] = data[position++];
		}
	}

	// =========================================================================
	public short readShort()
	{
		// Low byte first: 0x34 then 0x12 gives 0x1234; the cast sign-extends, so 0xFF 0xFF gives
		// -1.
		int value = data[position++] & 0xFF;
		value = value | ( ( data[position++] & 0xFF ) << 8 );
		return (short)value;
	}

	// =========================================================================
	public int readInt24()
	{
		// No sign extension, so the result lies in 0..16777215.
		int value = data[position++] & 0xFF;
		value = value | ( ( data[position++] & 0xFF ) << 8 );
		value = value | ( ( data[position++] & 0xFF ) << 16 );
		return value;
	}

	// =========================================================================
	public int readInt()
	{
		int value = data[position++] & 0xFF;
		value = value | ( ( data[position++] & 0xFF ) << 8 );
		value = value | ( ( data[position++] & 0xFF ) << 16 );
		value = value | ( ( data[position++] & 0xFF ) << 24 );
		return value;
	}

	// =========================================================================
	public String readString()
	{
		String str = "";
		int c = 0;
		do
		{
			c = data[position++] & 0xFF;
			if( c != 0 )
			{
				// Each stored byte is the character code subtracted from 0xFF; e.g. stored 0xBE
				// yields 0x41, 'A'.
				c = (char) ( 0xFF - ( c & 0xFF ) );
				str += (char)c;
			}
		} while( c != 0 );
		return str;
	}

	// =========================================================================
	protected DataReader( String filename, int offset, int len )
	{
		length = len;
		// Any exception, such as one from a missing resource, is swallowed, so data may stay null.
		try
		{
			InputStream is = getClass().getResourceAsStream( "/" + filename + ".vth" );
			is.skip( offset );
			// A zero len means the block begins with its own three-byte little-endian length,
			// which is not copied into data.
			if( len == 0 )
			{
				int a = is.read() & 255;
				int b = is.read() & 255;
				int c = is.read() & 255;
				length = ( c << 16 ) | ( b << 8 ) | a;
			}
			data = new byte[length];
			for( int i = 0; i < length; i++ )
			{
				data[i] = (byte)is.read();
			}
			is.close();
		}
		catch( Exception e )
		{
		}
	}

	// =========================================================================
	protected DataReader( DataReader dr )
	{
		length = dr.getLength();
		// Shares the source's array; only the cursor is independent.
		data = dr.data;
		position = 0;
	}
}
