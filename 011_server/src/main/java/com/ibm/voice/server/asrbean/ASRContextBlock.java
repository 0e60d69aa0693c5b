/*
 * Pairs a content id with a raw byte block that is fixed at construction, and its toString lists
 * each byte as a signed integer. The getter hands out the stored array itself.
 */
package com.ibm.voice.server.asrbean;

public final class ASRContextBlock {
    public ASRContextBlock(String cid, byte[] blk) {
       contentId = cid;
       contextBlock = blk;
    }
 
    public final String getContentId() {
        return contentId;
    }
    
    public final byte [] getContextBlock() {
        return contextBlock;
    }
    
    private byte [] contextBlock;
 
    private String contentId;
  

    public String toString() {
        StringBuffer sb = new StringBuffer("[cid=").append(contentId);
         
        // A null or empty block prints len=0, followed by block=null or the array's default text.
        if ( contextBlock == null || contextBlock.length == 0)
            sb.append(";len=0;block=").append(contextBlock);
        else {
             sb.append(";len=").append(contextBlock.length);
             // Bytes are cast to int, so {1, -2} prints as "block={1,-2}".
             sb.append(";block={").append((int)contextBlock[0]);
             for(int i = 1; i < contextBlock.length; i++)
                 sb.append(",").append((int)contextBlock[i]);
             sb.append("}");
                    
        }
        sb.append(']');
        return sb.toString();
    }
}
