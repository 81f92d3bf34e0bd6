// Stand-in for the Samsung SPR drawable library (not on these machines; written from the first
// commit's com/samsung files): a transformation applied to the object and its children.
package com.samsung.android.spr.drawable.document.attribute;

import android.graphics.Matrix;

public class SprAttributeMatrix extends SprAttributeBase {
    public Matrix matrix;

    public SprAttributeMatrix() {
        this(new Matrix());
    }

    public SprAttributeMatrix(Matrix matrix) {
        super((byte) 64);
        this.matrix = matrix;
    }

    @Override
    public SprAttributeBase clone() throws CloneNotSupportedException {
        SprAttributeMatrix copy = (SprAttributeMatrix) super.clone();
        copy.matrix = new Matrix(matrix);
        return copy;
    }
}
