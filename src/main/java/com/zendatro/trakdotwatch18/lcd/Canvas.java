/*
 * Keeps an image with a position, stored either as one byte per pixel (TYPE_PIXELS) or as eight
 * horizontal pixels packed into each byte (TYPE_RAM). It can copy one canvas into another, run a
 * text cursor that lays glyph canvases out in wrapped lines, and convert between the two layouts.
 * drawText places each glyph by overwriting the glyph's x and y and handing it to drawCanvas, so
 * resetTextCoordinate must run first to set the line height and line count. pixels2ram and
 * ram2pixels return new canvases, while ramByteSwap reverses each packed byte's bit order in
 * place; LCD calls it right after packing.
 */
package com.zendatro.trakdotwatch18.lcd;

import android.util.Log;

public class Canvas {
        /**
         * Layout code for one byte per pixel, row by row, width*height bytes; pixels2ram reads
         * each byte as a single pixel that must be 0 or 1.
         */
        public static final int TYPE_PIXELS = 0;
        /**
         * Config's call-log offsets are computed from this value, so changing it moves those
         * positions too.
         */
        public static final int DEFAULT_LINE_HEIGHT = 24;
        /**
         * Text margins and the gap after each glyph, in pixels: the cursor starts at column 1 and
         * row 0, and BLANK_WIDTH leaves one empty column between glyphs.
         */
        private static final int MARGIN_LEFT = 1;
        private static final int MARGIN_RIGHT = 0;
        private static final int BLANK_WIDTH = 1;
        private static final int MARGIN_TOP = 0;
        private static final int MARGIN_BOTTOM = 0;
        /**
         * Layout code for bytes that each pack BYTE_WIDTH horizontal pixels, the leftmost in bit 7
         * until ramByteSwap mirrors it; width then counts bytes per row, not pixels.
         */
        public static final int TYPE_RAM = 1;
        /**
         * Text cursor state, set by resetTextCoordinate and moved by drawText: the current line,
         * how many whole lines fit, the line height, and where the next glyph's top-left corner
         * goes.
         */
        private int draw_lines_index;
        private int draw_lines_count;
        private int draw_line_height;
        private int draw_x;
        private int draw_y;
        private int type = TYPE_PIXELS;
        /**
         * Only stored and returned by setTextIndex and getTextIndex; no drawing code here reads
         * it.
         */
        private int textShownIndex;
        /**
         * Where this canvas lands when drawn onto another. pixels2ram and ram2pixels copy x and y
         * unchanged, so they stay in pixels even for TYPE_RAM, whose width counts bytes.
         */
        private int x = 0;
        private int y = 0;
        private int width = 0;
        private int height = 0;
        /**
         * Left null by the no-argument constructor, in which case clean and drawCanvas throw
         * NullPointerException until setStream supplies an array.
         */
        private byte[] pixels = null;
        public Canvas(){

        }
        /**
         * Allocates width*height bytes, one per cell whatever the type, then zeroes them.
         */
        public Canvas(  int type, int x, int y, int width, int height){
                this.type = type ;
                this.x = x ;
                this.y = y ;
                this.width = width ;
                this.height = height ;
                this.pixels = new byte[width * height];
                clean();
        }
        /**
         * Adopts the given array itself, with no copy and no clearing, so the caller must supply
         * at least width*height bytes and writes through either reference show in both. Item
         * passes a Pic's array here, so the two share pixels.
         */
        public Canvas(  int type, int x, int y, int width, int height, byte[] pixels){
                this.type = type ;
                this.x = x ;
                this.y = y ;
                this.width = width ;
                this.height = height ;
                this.pixels = pixels;
        }

        public void setX(int x ) {
                this.x = x ;
        }

        public int getX(){
                return this.x ;
        }

        public void setY(int y ) {
                this.y = y ;
        }

        public int getY(){
                return this.y ;
        }

        public int getWidth(){
                return this.width ;
        }

        protected void setWidth(int width){
                this.width = width ;
        }

        public int getHeight(){
                return this.height ;
        }

        public int getType() {
                return type;
        }

        /**
         * Returns the live array rather than a copy, so a caller that changes it changes this
         * canvas.
         */
        public byte[] getStream(){
                return this.pixels ;
        }

        public void setStream(byte[] stream){
                this.pixels = stream ;
        }

        /**
         * Also writes the value to the Android log at error level.
         */
        public void setTextIndex(int index){
                this.textShownIndex = index ;
                Log.e("312312", this.textShownIndex + "") ;
        }

        public int getTextIndex(){
                return this.textShownIndex ;
        }

        public void resetTextCoordinate(int lineheight){
                this.draw_line_height = lineheight ;
                this.draw_x = MARGIN_LEFT;
                this.draw_y = MARGIN_TOP ;
                this.draw_lines_count = (this.height - MARGIN_TOP - MARGIN_BOTTOM) / this.draw_line_height ;
                this.draw_lines_index = 0 ;
        }

        /**
         * Zeroes every byte; throws NullPointerException if no array was ever set.
         */
        public void clean( ) {
                for(int i = 0; i < this.pixels.length; i++){
                        this.pixels[i] = 0;
                }
        }

        /**
         * Copies the source into this canvas with its top-left at the source's x and y, cutting it
         * off at the right and bottom edges. Returns false only for a null source or an origin
         * past this width or height; an origin exactly on an edge copies nothing yet returns true.
         * No type check is made, so both canvases should use the same layout.
         */
        public boolean drawCanvas ( Canvas canvas ){

                boolean isdrawed = false ;
                if(    canvas != null
                                && canvas.x <= this.width
                                && canvas.y <= this.height ) {
                        int width = 0 ;
                        int height = 0 ;
                        // Clipping: with this width 96 and a 16-wide source at x = 90, only 96 -
                        // 90 = 6 columns are copied.
                        if( canvas.x + canvas.width > this.width ){
                                width = this.width - canvas.x ;
                        }else{
                                width = canvas.width ;
                        }

                        if( canvas.y + canvas.height > this.height ){
                                height = this.height - canvas.y ;
                        }else{
                                height = canvas.height ;
                        }

                        for(int i = 0; i < height ; i++) {
                                for(int k = 0; k < width ; k++) {
                                        // Source rows are stepped by the source's full width, so a
                                        // clipped copy still reads each row from its start.
                                        this.pixels[(canvas.y + i) * this.width + canvas.x + k] = canvas.pixels[i * canvas.width + k] ;
                                }
                        }
                        isdrawed = true ;
                }


                return isdrawed ;
        }

        /**
         * Draws one glyph at the cursor and advances the cursor, returning true only if the glyph
         * was drawn. Both canvases must be TYPE_PIXELS and the glyph no taller than the line
         * height; otherwise nothing changes. The glyph's own x and y are overwritten with the
         * place where it was drawn.
         */
        public boolean drawText( Canvas pixel, boolean forceshort, boolean forcewrite){

                boolean isdraw = false ;
                if(    this.type == TYPE_PIXELS
                                && pixel.getType() == TYPE_PIXELS
                                && pixel.getHeight() <= this.draw_line_height ) {

                        // Wrap test: with width 96 and draw_x 80, a 16-wide glyph needs 80 + 16 +
                        // 1 = 97 > 96 and goes to the next line, while a 15-wide glyph needs
                        // exactly 96 and stays.
                        if( this.draw_x +
                                        pixel.getWidth() +
                                        BLANK_WIDTH +
                                        MARGIN_RIGHT
                                > this.width ) {
                                // The overflow is counted even when no line is left, so once the
                                // last line is full, every later glyph that needs a wrap is
                                // refused as well until resetTextCoordinate runs again.
                                this.draw_lines_index++ ;
                                if( this.draw_lines_index < this.draw_lines_count ){

                                        this.draw_y += this.draw_line_height ;
                                        this.draw_x = MARGIN_LEFT;
                                        pixel.setX(this.draw_x);
                                        pixel.setY(this.draw_y);
                                        drawCanvas(pixel);
                                        // Each drawing branch advances the cursor by the glyph
                                        // width plus the one-column gap.
                                        this.draw_x += pixel.getWidth() + BLANK_WIDTH ;
                                        isdraw = true ;
                                }
                        }else{

                                // Only the last line keeps room for the dots, and only when
                                // forceshort is set; earlier lines, and the last line without
                                // forceshort, fill up to the plain wrap limit.
                                if( this.draw_lines_index == this.draw_lines_count - 1 ){
                                        if(forceshort){
                                                // keep room on the last line for three trailing dots
                                                if( this.draw_x +
                                                                pixel.getWidth() +
                                                                Pics2.dot.getCanvas().getWidth() * 3  +
                                                                BLANK_WIDTH +
                                                                MARGIN_RIGHT
                                                        >= this.width ){
                                                        // The reservation test uses >=, so at least one
                                                        // spare column must remain. If the dot were 4 wide,
                                                        // width 96 and draw_x 70 would let a 12-wide glyph
                                                        // in (70 + 12 + 12 + 1 = 95), but draw_x 71 reaches
                                                        // 96 and is refused. forcewrite draws the glyph
                                                        // anyway, using up the dots' room; without it the
                                                        // call returns false and the cursor stays put.
                                                        if(forcewrite){
                                                                pixel.setX(this.draw_x);
                                                                pixel.setY(this.draw_y);
                                                                drawCanvas(pixel);
                                                                this.draw_x += pixel.getWidth() + BLANK_WIDTH ;
                                                                isdraw = true ;
                                                        }
                                                }else{
                                                        pixel.setX(this.draw_x);
                                                        pixel.setY(this.draw_y);
                                                        drawCanvas(pixel);
                                                        this.draw_x += pixel.getWidth() + BLANK_WIDTH ;
                                                        isdraw = true ;
                                                }
                                        }else{
                                                pixel.setX(this.draw_x);
                                                pixel.setY(this.draw_y);
                                                drawCanvas(pixel);
                                                this.draw_x += pixel.getWidth() + BLANK_WIDTH ;
                                                isdraw = true ;
                                        }

                                }else{
                                        pixel.setX(this.draw_x);
                                        pixel.setY(this.draw_y);
                                        drawCanvas(pixel);
                                        this.draw_x += pixel.getWidth() + BLANK_WIDTH ;
                                        isdraw = true ;
                                }
                        }
                }

                return isdraw ;
        }
        /**
         * Mirrors the bits of every byte in place, so the pixel that pixels2ram put in bit 7 ends
         * up in bit 0: 0xB1 (10110001) becomes 0x8D (10001101). Does nothing unless the canvas is
         * TYPE_RAM and has an array; applying it twice restores the original bytes.
         */
        public void ramByteSwap(){
                if( this.type != TYPE_RAM ||
                                this.pixels == null )
                        return ;
                for( int i = 0 ; i < this.pixels.length ; i++ ){
                        // Masking to 0..255 keeps the sign of a negative byte out of the shifts.
                        int value = this.pixels[i] & 0x0FF ;
                        // Zero mirrors to zero, so the loop is skipped.
                        if( value != 0 ){
                                int temp = 0 ;
                                for( int j = 0 ; j < 8 ; j++ ){
                                        // Bit j of the input moves to bit 7 - j.
                                        temp |= (((value >> j) & 0x01) << (7 - j)) ;
                                }
                                this.pixels[i] = (byte) (temp & 0x0FF) ;
                        }else{
                                this.pixels[i] = 0 ;
                        }
                }

        }

        /**
         * Returns a new TYPE_RAM canvas whose bytes each pack eight neighbouring pixels of one
         * row, the leftmost pixel in bit 7. Width becomes width / 8 while height, x and y carry
         * over, so a 96x128 canvas gives 12x128, which is 1536 bytes. Returns null when the width
         * is not a multiple of BYTE_WIDTH; with BYTE_HEIGHT at 1 the height test always passes.
         * The source is left unchanged.
         */
        public static Canvas pixels2ram( Canvas pixels ) {
                int direction = 0;
                int type = Canvas.TYPE_RAM ;
                int width = pixels.width / Config.BYTE_WIDTH;
                int height = pixels.height / Config.BYTE_HEIGHT;
                Canvas canvas = null;
                if( pixels.width % Config.BYTE_WIDTH != 0
                                || pixels.height % Config.BYTE_HEIGHT != 0 )
                        return canvas;
                canvas = new Canvas(type, pixels.x, pixels.y, width, height, new byte[width * height]);
                canvas.clean();
                if( direction == 0 ){
                        for( int r = 0 ; r < height ; ++r ){
                                for( int c = 0 ; c < width ; ++c ){
                                        byte stream = 0 ;
                                        // Each pixel byte must be 0 or 1, since larger values
                                        // spill into neighbouring bits: pixels 1,0,1,1,0,0,0,1
                                        // pack to 10110001, which is 0xB1. The outer cast keeps
                                        // the low eight bits, discarding the sign extension that
                                        // the inner byte casts bring into the OR.
                                        stream = (byte) (
                                                        (byte)(pixels.pixels[pixels.width * r + Config.BYTE_WIDTH * c
                                                                ]
                                                                << 0x07)
                                                                |
                                                                (byte)(pixels.pixels[pixels.width * r + Config.BYTE_WIDTH * c + 1]
                                                                        << 0x06)
                                                                |
                                                                (byte)(pixels.pixels[pixels.width * r + Config.BYTE_WIDTH * c + 2]
                                                                        << 0x05)
                                                                |
                                                                (byte)(pixels.pixels[pixels.width * r + Config.BYTE_WIDTH * c + 3]
                                                                        << 0x04)
                                                                |
                                                                (byte)(pixels.pixels[pixels.width * r + Config.BYTE_WIDTH * c + 4]
                                                                        << 0x03)
                                                                |
                                                                (byte)(pixels.pixels[pixels.width * r + Config.BYTE_WIDTH * c + 5]
                                                                        << 0x02)
                                                                |
                                                                (byte)(pixels.pixels[pixels.width * r + Config.BYTE_WIDTH * c + 6]
                                                                        << 0x01)
                                                                |
                                                                (byte)(pixels.pixels[pixels.width * r + Config.BYTE_WIDTH * c + 7] )
                                                        );
                                        canvas.pixels[r * width + c] = stream;
                                }
                        }
                }else{
                        for( int r = 0 ; r < height ; ++r ){
                                for( int c = 0 ; c < width ; ++c ){
                                        byte stream = 0 ;
                                        int page = 0 ;
                                        stream = (byte) (
                                                        (byte)(pixels.pixels[pixels.width * (Config.BYTE_HEIGHT * page + 0) + c + r * Config.BYTE_HEIGHT * pixels.width]
                                                                << 0x07)
                                                                |
                                                                (byte)(pixels.pixels[pixels.width * (Config.BYTE_HEIGHT * page + 1) + c + r * Config.BYTE_HEIGHT * pixels.width]
                                                                        << 0x06)
                                                                |
                                                                (byte)(pixels.pixels[pixels.width * (Config.BYTE_HEIGHT * page + 2) + c + r * Config.BYTE_HEIGHT * pixels.width]
                                                                        << 0x05)
                                                                |
                                                                (byte)(pixels.pixels[pixels.width * (Config.BYTE_HEIGHT * page + 3) + c + r * Config.BYTE_HEIGHT * pixels.width]
                                                                        << 0x04)
                                                                |
                                                                (byte)(pixels.pixels[pixels.width * (Config.BYTE_HEIGHT * page + 4) + c + r * Config.BYTE_HEIGHT * pixels.width]
                                                                        << 0x03)
                                                                |
                                                                (byte)(pixels.pixels[pixels.width * (Config.BYTE_HEIGHT * page + 5) + c + r * Config.BYTE_HEIGHT * pixels.width]
                                                                        << 0x02)
                                                                |
                                                                (byte)(pixels.pixels[pixels.width * (Config.BYTE_HEIGHT * page + 6) + c + r * Config.BYTE_HEIGHT * pixels.width]
                                                                        << 0x01)
                                                                |
                                                                (byte)(pixels.pixels[pixels.width * (Config.BYTE_HEIGHT * page + 7) + c + r * Config.BYTE_HEIGHT * pixels.width] )
                                                        );

                                        canvas.pixels[r * width + c] = stream;
                                }
                        }

                }
                return canvas;
        }


        /**
         * Reverse of pixels2ram: a new TYPE_PIXELS canvas BYTE_WIDTH times as wide, with every bit
         * unpacked into a byte of 0 or 1 and bit 7 leftmost. So 12x128 becomes 96x128, and 0xB1
         * yields 1,0,1,1,0,0,0,1. Bytes already mirrored by ramByteSwap come out reversed within
         * each group of eight. Unlike pixels2ram, it never returns null.
         */
        public static Canvas ram2pixels( Canvas ram ) {
                int direction = 0;
                int type = Canvas.TYPE_PIXELS ;
                int width = ram.width * Config.BYTE_WIDTH ;
                int height = ram.height * Config.BYTE_HEIGHT ;
                Canvas canvas = new Canvas(type, ram.x, ram.y, width, height, new byte[width * height]);
                canvas.clean();
                if( direction == 0 ){
                        for( int r = 0 ; r < ram.height ; ++r ){
                                for( int c = 0 ; c < ram.width ; ++c ){

                                        // Shifting a negative byte sign-extends it, but & 0x01
                                        // keeps only the wanted bit, so bytes above 0x7F unpack
                                        // correctly.
                                        canvas.pixels[width * r + Config.BYTE_WIDTH * c
                                        ] = (byte)((ram.pixels[ram.width * r + c] >> 0x07)&0x01);
                                        canvas.pixels[width * r + Config.BYTE_WIDTH * c + 1
                                        ] = (byte)((ram.pixels[ram.width * r + c] >> 0x06)&0x01);
                                        canvas.pixels[width * r + Config.BYTE_WIDTH * c + 2
                                        ] = (byte)((ram.pixels[ram.width * r + c] >> 0x05)&0x01);
                                        canvas.pixels[width * r + Config.BYTE_WIDTH * c + 3
                                        ] = (byte)((ram.pixels[ram.width * r + c] >> 0x04)&0x01);
                                        canvas.pixels[width * r + Config.BYTE_WIDTH * c + 4
                                        ] = (byte)((ram.pixels[ram.width * r + c] >> 0x03)&0x01);
                                        canvas.pixels[width * r + Config.BYTE_WIDTH * c + 5
                                        ] = (byte)((ram.pixels[ram.width * r + c] >> 0x02)&0x01);
                                        canvas.pixels[width * r + Config.BYTE_WIDTH * c + 6
                                        ] = (byte)((ram.pixels[ram.width * r + c] >> 0x01)&0x01);
                                        canvas.pixels[width * r + Config.BYTE_WIDTH * c + 7
                                        ] = (byte)((ram.pixels[ram.width * r + c] )&0x01);
                                }
                        }
                }else{
                        for( int r = 0 ; r < ram.height ; ++r ){
                                for( int c = 0 ; c < ram.width ; ++c ){
                                        int page = 0 ;
                                        canvas.pixels[width * (Config.BYTE_HEIGHT * page + 0) + c + r * Config.BYTE_HEIGHT * width
                                        ] = (byte)((ram.pixels[ram.width * r + c] >> 0x07)&0x01);
                                        canvas.pixels[width * (Config.BYTE_HEIGHT * page + 1) + c + r * Config.BYTE_HEIGHT * width
                                        ] = (byte)((ram.pixels[ram.width * r + c] >> 0x06)&0x01);
                                        canvas.pixels[width * (Config.BYTE_HEIGHT * page + 2) + c + r * Config.BYTE_HEIGHT * width
                                        ] = (byte)((ram.pixels[ram.width * r + c] >> 0x05)&0x01);
                                        canvas.pixels[width * (Config.BYTE_HEIGHT * page + 3) + c + r * Config.BYTE_HEIGHT * width
                                        ] = (byte)((ram.pixels[ram.width * r + c] >> 0x04)&0x01);
                                        canvas.pixels[width * (Config.BYTE_HEIGHT * page + 4) + c + r * Config.BYTE_HEIGHT * width
                                        ] = (byte)((ram.pixels[ram.width * r + c] >> 0x03)&0x01);
                                        canvas.pixels[width * (Config.BYTE_HEIGHT * page + 5) + c + r * Config.BYTE_HEIGHT * width
                                        ] = (byte)((ram.pixels[ram.width * r + c] >> 0x02)&0x01);
                                        canvas.pixels[width * (Config.BYTE_HEIGHT * page + 6) + c + r * Config.BYTE_HEIGHT * width
                                        ] = (byte)((ram.pixels[ram.width * r + c] >> 0x01)&0x01);
                                        canvas.pixels[width * (Config.BYTE_HEIGHT * page + 7) + c + r * Config.BYTE_HEIGHT * width
                                        ] = (byte)((ram.pixels[ram.width * r + c] )&0x01);
                                }
                        }
                }

                return canvas;
        }


}
