/*
 * Layout parameters for children of a CoordinatorLayout, adding gravity, anchor, keyline,
 * inset-edge and offset settings to the usual size and margins. The attribute-set constructor
 * reads these settings. When a behavior class name is given, it resolves the name to a full class
 * name and creates the behavior by reflection, caching the constructor per thread. The other
 * constructors leave these fields at their defaults: -1 for keyline and anchorId, 0 for the
 * gravities and inset edges.
 */
package coordinatorlayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import prefs.StringFormatter;
import coordinatorlayout.a_2;

public final class CoordinatorLayoutParams extends ViewGroup.MarginLayoutParams {
    public a_2 behavior;
    public boolean didBlockInteraction;
    public boolean didBlockNestedScroll;
    public boolean hasBehavior;
    public int gravity;
    public int anchorGravity;
    public int keyline;
    public int anchorId;
    public View anchorView;
    public View dodgeView;
    public int insetEdge;
    public int dodgeInsetEdges;
    public int offsetX;
    public int offsetY;
    public final Rect insetsRect;

    /**
     * Type 0 reads didBlockInteraction, type 1 reads didBlockNestedScroll, and any other type
     * gives false.
     */
    public final boolean blocksInteraction(int type) {
        if (type != 0) {
            if (type != 1) {
                return false;
            }
            return didBlockNestedScroll;
        }
        return didBlockInteraction;
    }

    public CoordinatorLayoutParams() {
        // -2 is WRAP_CONTENT, so both width and height wrap the content.
        super(-2, -2);
        hasBehavior = false;
        gravity = 0;
        anchorGravity = 0;
        keyline = -1;
        anchorId = -1;
        insetEdge = 0;
        dodgeInsetEdges = 0;
        insetsRect = new Rect();
    }

    public CoordinatorLayoutParams(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        hasBehavior = false;
        gravity = 0;
        anchorGravity = 0;
        keyline = -1;
        anchorId = -1;
        insetEdge = 0;
        dodgeInsetEdges = 0;
        insetsRect = new Rect();
        // Each value is read by its index into this styleable array, and unset attributes fall
        // back to the constructor defaults.
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, u.a_2.b);
        gravity = obtainStyledAttributes.getInteger(0, 0);
        anchorId = obtainStyledAttributes.getResourceId(1, -1);
        anchorGravity = obtainStyledAttributes.getInteger(2, 0);
        keyline = obtainStyledAttributes.getInteger(6, -1);
        insetEdge = obtainStyledAttributes.getInt(5, 0);
        dodgeInsetEdges = obtainStyledAttributes.getInt(4, 0);
        // hasBehavior is true whenever the attribute is present, even when its value is empty and
        // no behavior is created.
        boolean hasValue = obtainStyledAttributes.hasValue(3);
        hasBehavior = hasValue;
        if (hasValue) {
            String behaviorName = obtainStyledAttributes.getString(3);
            String string;
            if (TextUtils.isEmpty(behaviorName)) {
                string = null;
            } else if (behaviorName.startsWith(".")) {
                // 相对类名，补全应用包名
                string = context.getPackageName() + behaviorName;
            } else if (behaviorName.indexOf(46) >= 0) {
                // A name that already contains a dot (46 is '.') is treated as fully qualified and
                // used unchanged.
                string = behaviorName;
            } else {
                // With a non-empty prefix in CoordinatorLayout.t, a bare name Foo becomes
                // prefix.Foo; with an empty prefix it stays Foo.
                String defaultBehaviorPackage = CoordinatorLayout.t;
                if (TextUtils.isEmpty(defaultBehaviorPackage)) {
                    string = behaviorName;
                } else {
                    string = defaultBehaviorPackage + '.' + behaviorName;
                }
            }
            if (string == null) {
                behavior = null;
            } else {
                try {
                    ThreadLocal threadLocal = CoordinatorLayout.v_3;
                    // The per-thread map caches one constructor for each resolved class name, so
                    // reflection runs only on the first inflation of that class in each thread.
                    Map map = (Map) threadLocal.get();
                    if (map == null) {
                        map = new HashMap();
                        threadLocal.set(map);
                    }
                    Constructor constructor = (Constructor) map.get(string);
                    if (constructor == null) {
                        // The class is loaded without being initialized, and its constructor
                        // matching CoordinatorLayout.u_3 is made accessible. newInstance below
                        // passes it the context and attribute set.
                        constructor = Class.forName(string, false, context.getClassLoader()).getConstructor(CoordinatorLayout.u_3);
                        constructor.setAccessible(true);
                        map.put(string, constructor);
                    }
                    behavior = (a_2) constructor.newInstance(context, attributeSet);
                } catch (Exception e) {
                    // Any failure, from a missing class to a throwing constructor, becomes a
                    // RuntimeException that names the class.
                    throw new RuntimeException(StringFormatter.format("Could not inflate Behavior subclass ", string), e);
                }
            }
        }
        // The typed array is recycled before the behavior is handed this params object through c.
        obtainStyledAttributes.recycle();
        a_2 currentBehavior = behavior;
        if (currentBehavior != null) {
            currentBehavior.c(this);
        }
    }

    public CoordinatorLayoutParams(CoordinatorLayoutParams coordinatorLayoutParams) {
        // Only the size and margins come from the source; every field declared here starts at its
        // default.
        super(coordinatorLayoutParams);
        hasBehavior = false;
        gravity = 0;
        anchorGravity = 0;
        keyline = -1;
        anchorId = -1;
        insetEdge = 0;
        dodgeInsetEdges = 0;
        insetsRect = new Rect();
    }

    public CoordinatorLayoutParams(ViewGroup.MarginLayoutParams marginLayoutParams) {
        super(marginLayoutParams);
        hasBehavior = false;
        gravity = 0;
        anchorGravity = 0;
        keyline = -1;
        anchorId = -1;
        insetEdge = 0;
        dodgeInsetEdges = 0;
        insetsRect = new Rect();
    }

    public CoordinatorLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super(layoutParams);
        hasBehavior = false;
        gravity = 0;
        anchorGravity = 0;
        keyline = -1;
        anchorId = -1;
        insetEdge = 0;
        dodgeInsetEdges = 0;
        insetsRect = new Rect();
    }
}
