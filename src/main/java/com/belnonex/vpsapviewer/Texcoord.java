/*
 * Mutable pair of texture coordinates s and t, built empty, from two floats, or copied from
 * another pair.
 */
package com.belnonex.vpsapviewer;

public class Texcoord{
	
	public float s = 0.0f;
	public float t = 0.0f;
	
	public Texcoord(){
	}
	
	public Texcoord(float s, float t){
		this.s = s;
		this.t = t;
	}
	
	public Texcoord(Texcoord texcoord){
		set(texcoord);
	}
	
	private void set(Texcoord texcoord){
		s = texcoord.s;
		t = texcoord.t;
	}
	
	public void set(float s, float t){
		this.s = s;
		this.t = t;
	}
}
