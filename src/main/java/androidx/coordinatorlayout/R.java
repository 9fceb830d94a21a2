package androidx.coordinatorlayout;

public final class R {

	private R() {}

	public static final class attr
	{

		private attr() {}

		public static final int coordinatorLayoutStyle = 0x7f0400d5;

		public static final int keylines = 0x7f04017a;

		public static final int layout_anchor = 0x7f040182;

		public static final int layout_anchorGravity = 0x7f040183;

		public static final int layout_behavior = 0x7f040184;

		public static final int layout_dodgeInsetEdges = 0x7f0401b5;

		public static final int layout_insetEdge = 0x7f0401bf;

		public static final int layout_keyline = 0x7f0401c0;

		public static final int statusBarBackground = 0x7f040283;

	}

	public static final class id
	{

		private id() {}

		public static final int bottom = 0x7f0a005e;

		public static final int end = 0x7f0a00be;

		public static final int left = 0x7f0a0100;

		public static final int none = 0x7f0a0121;

		public static final int right = 0x7f0a0144;

		public static final int start = 0x7f0a0179;

		public static final int top = 0x7f0a01ab;

	}

	public static final class style
	{

		private style() {}

		public static final int Widget_Support_CoordinatorLayout = 0x7f1301f6;

	}

	public static final class styleable
	{

		private styleable() {}

		public static final int[] CoordinatorLayout = { 0x7f04017a, 0x7f040283 };

		public static final int CoordinatorLayout_keylines = 0x00000000;

		public static final int CoordinatorLayout_statusBarBackground = 0x00000001;

		public static final int[] CoordinatorLayout_Layout = { 0x010100b3, 0x7f040182, 0x7f040183, 0x7f040184, 0x7f0401b5, 0x7f0401bf, 0x7f0401c0 };

		public static final int CoordinatorLayout_Layout_android_layout_gravity = 0x00000000;

		public static final int CoordinatorLayout_Layout_layout_anchor = 0x00000001;

		public static final int CoordinatorLayout_Layout_layout_anchorGravity = 0x00000002;

		public static final int CoordinatorLayout_Layout_layout_behavior = 0x00000003;

		public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 0x00000004;

		public static final int CoordinatorLayout_Layout_layout_insetEdge = 0x00000005;

		public static final int CoordinatorLayout_Layout_layout_keyline = 0x00000006;

	}

}
