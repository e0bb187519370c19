/*
 * Abstract base holding a public Canvas and a description; getTag simply returns the description.
 */
package com.zendatro.trakdotwatch18.lcd;

public abstract class Pic {
        public Canvas  canvas = null ;
        public String description ;
        public Canvas getCanvas( ) {
                return this.canvas ;
        }
        public String getTag ( ) {
                return this.description ;
        }
}
