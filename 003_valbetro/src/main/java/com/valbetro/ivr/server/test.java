/*
 * Cuts a text into pieces of at most a given number of gb2312 bytes: setText must run first, then
 * nextChunk is called until it returns null, as main does with four-byte pieces.
 */
package com.valbetro.ivr.server;

public class test {
	byte[] bytes = null;
	int length = 0;
	int position=0;
	int mark=0;
	
	void setText(String text)
	{
		// Bytes are taken as gb2312, the charset nextChunk decodes with.
		bytes=text.getBytes(java.nio.charset.Charset.forName("gb2312"));
		length=bytes.length;
	}
	
	/**
	 * Example with chunk 4 on the sample: the first four bytes hold two double-byte characters, an
	 * even count, so position moves to 4; the next four hold abc plus one high byte, so abc alone
	 * is returned and position moves to 7.
	 */
	String nextChunk(int chunk)
	{
		
		if (position<length)
		{
			String s=null;
			boolean dispose=false;
			try{
				byte[] bs= new byte[chunk];
				if (length>position+chunk)
				{
					int high_byte_count =0;
					for (int i=position;i<(position+chunk);i++)
						if (bytes[i]<0)   high_byte_count ++;
					// an odd count of high bytes means the last double-byte character would be cut
					if (high_byte_count % 2 !=0) dispose=true;
					
					if ( dispose)
					{
						System.arraycopy(bytes,position,bs,0,chunk-1);
					}
					else
					{   
						
						System.arraycopy(bytes,position,bs,0,chunk);
					}
					
					s=new String(bs,0,dispose?chunk-1:chunk,"gb2312");
				}
				else
				{
					// The last piece takes all remaining bytes; position then passes length, so
					// the next call returns null.
					bs=new byte[length-position];
					System.arraycopy(bytes,position,bs,0,length-position);
					s=new String(bs,"gb2312");;
				}
				if ( dispose)
					position+=chunk-1;
				else 
				    position+=chunk;
				return s.toString();
				
				
			}catch(Exception e){}
			
		}
		else
			return null;
		
		return null;
	}
	
	public static void main(String args []) throws Exception
	{  
		
		System.out.println(false);
		
		test chunker = new test();
		String text="你好abc示例通公司";
		
		chunker.setText(text);
		while (true){
			String chunk=chunker.nextChunk(4);
			if (chunk==null) break;
			System.out.println(chunk);
		}
		
	}
	
}
