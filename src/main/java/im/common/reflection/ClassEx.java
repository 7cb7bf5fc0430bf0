/*
 * Wraps a Class so callers can find its public member classes by supertype or by name, and can
 * build instances through its public constructors. The forAnnotation, of and on factories all lead
 * to the private constructor. forAnnotation wraps the annotation interface itself rather than the
 * runtime proxy class behind the annotation.
 */
package im.common.reflection;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Safe;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;

import javax.annotation.Nullable;

public class ClassEx
	{
	private final Class<?> _theClass;
	
	public static ClassEx forAnnotation ( Annotation theAnnotation )
		{
		return on(Ensure.notNull(theAnnotation.annotationType()));
		}
	
	public static ClassEx of ( Object value )
		{
		return on(Ensure.notNull(value.getClass()));
		}
	
	public static ClassEx on ( Class<?> theClass )
		{
		return new ClassEx(theClass);
		}

	private ClassEx ( Class<?> theClass )
		{
		_theClass = theClass;
		}
	
	/**
	 * Returns the first public member class, inherited ones included, that is assignable to
	 * baseType, or null if there is none. The search follows the order that getClasses lists.
	 */
	@Nullable public ClassEx childThatImplements ( Class<?> baseType )
		{
		for (Class<?> subclass : _theClass.getClasses())
			{
			if (baseType.isAssignableFrom(subclass))
				return on(Ensure.notNull(subclass));
			}
		
		return null;
		}

	@SuppressWarnings("unchecked")
	public <T> T create ( Object... arguments )
		{
		try
			{
			for (Constructor<?> constructor : _theClass.getConstructors())
				{
				// Only the parameter count is compared, not the types. If two public constructors
				// both take one argument, the one getConstructors lists first is used.
				if (constructor.getParameterTypes().length == arguments.length)
					{
					return (T) Ensure.notNull(constructor.newInstance(arguments));
					}
				}

			throw ProgramError.withMessage("Couldn't find anything matching (%s)", Safe.string(arguments));
			}
		catch (Exception theException)
			{
			throw ProgramError.insteadOf(theException);
			}
		}
	
	@Nullable public ClassEx findChildNamed ( String name )
		{
		for (Class<?> subclass : _theClass.getClasses())
			{
			// getName returns the binary name, so a nested class matches a name of the form
			// package.Outer$Inner.
			if (subclass.getName().equals(name))
				return on(subclass);
			}
		
		return null;
		}
	}
