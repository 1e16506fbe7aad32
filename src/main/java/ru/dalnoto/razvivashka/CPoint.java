/*
 * Mutable integer pair used for screen sizes and computed coordinates.
 */
package ru.dalnoto.razvivashka;

public class CPoint {
	public int x;
	public int y;
	public CPoint(){
		
	}
	public CPoint(int x1,int y1){
		x=x1;y=y1;
	}
}
