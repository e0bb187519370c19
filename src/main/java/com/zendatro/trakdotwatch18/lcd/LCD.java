/*
 * Owns one Screen, created with setDivider(true) and setBorder(false), and forwards style and
 * block requests to it. It also serialises the Screen's canvas for sending: pixels2ram packs eight
 * pixels into each byte, ramByteSwap reverses each byte's bits, and a header goes in front.
 */
package com.zendatro.trakdotwatch18.lcd;

import com.zendatro.trakdotwatch18.util.Utils;

public class LCD {

        private Screen screen = null ;

        public LCD () {
                this.screen = new Screen();
                this.screen.setDivider(true);
                this.screen.setBorder(false);
        }

        public byte[] generateLCDStream(int mode){
                Canvas canvas = this.screen.getCanvas() ;
                canvas = Canvas.pixels2ram(canvas);
                canvas.ramByteSwap();
                // The header takes five bytes, followed by the packed image: a 96x128 canvas would
                // give 12 * 128 = 1536 data bytes, 1541 in all. The canvas width must be a
                // multiple of eight; otherwise pixels2ram returns null and ramByteSwap throws.
                byte[] stream = new byte[5 + canvas.getStream().length] ;

                // header: x, y, height and width in pixels, then the event
                stream[0] = Utils.getByte(canvas.getX());
                stream[1] = Utils.getByte(canvas.getY());
                stream[2] = Utils.getByte(canvas.getHeight() * Config.BYTE_HEIGHT);
                stream[3] = Utils.getByte(canvas.getWidth() * Config.BYTE_WIDTH);
                stream[4] = Utils.getByte(mode);

                System.arraycopy(canvas.getStream(), 0, stream, 5, canvas.getStream().length);

                return stream ;
        }


        public void setScreenStyle( int style){
                this.screen.setStyle(style);
        }

        public Block getBlock ( int block_id ) {
                return this.screen.getBlock(block_id);
        }

        public void setBlockType (  Block block, int type, Object object ) {

                this.screen.populateBlock(block, type, object);

        }

}
