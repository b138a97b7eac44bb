/*
 * Holds a mesh's vertex positions, texture coordinates and index list as NIO buffers. Callers
 * build these buffers, hand them in through the constructor or setters, and read them back through
 * the getters.
 */
package com.htc.lib1.duallens;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class Geometry {
	
	private FloatBuffer mVertexArray;
	private FloatBuffer mTexCoordArray;
	private ShortBuffer mIndexArray;
	
	/**
	 * Creates an empty mesh whose getters return null until the buffers are set.
	 */
	public Geometry() {
		mVertexArray = null;
		mTexCoordArray = null;
		mIndexArray = null;
	}
	
	public Geometry(FloatBuffer vertexArray, FloatBuffer texAxialArray, ShortBuffer indexArray) {
		mVertexArray = vertexArray;
		mTexCoordArray = texAxialArray;
		mIndexArray = indexArray;
	}
	
	public FloatBuffer getVertexes() {
		return mVertexArray;
	}
	
	public void setVertexes(FloatBuffer vertexArray) {
		mVertexArray = vertexArray;
	}
	
	public FloatBuffer getTextureCoordinates() {
		return mTexCoordArray;
	}
	
	public void setTextureCoordinates(FloatBuffer texCoordArray) {
		mTexCoordArray = texCoordArray;
	}
	
	public ShortBuffer getIndices() {
		return mIndexArray;
	}
	
	public void setIndices(ShortBuffer indexArray) {
		mIndexArray = indexArray;
	}
	
	/**
	 * Buffer.clear resets each buffer's position and limit but keeps its contents; buffers that
	 * are null are skipped.
	 */
	public void clear() {
		if (mVertexArray != null) {
			mVertexArray.clear();
		}
		
		if (mTexCoordArray != null) {
			mTexCoordArray.clear();
		}
		
		if (mIndexArray != null) {
			mIndexArray.clear();
		}
	}
}
