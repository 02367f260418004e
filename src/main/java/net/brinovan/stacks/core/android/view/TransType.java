package net.brinovan.stacks.core.android.view;

/**
 * Direction of a slide transition.
 */
public enum TransType
{
	RIGHT_TO_LEFT,
	LEFT_TO_RIGHT
}
