/*
 * Serves calls on a dynamic proxy interface from a Sect: getter calls read a field's text and
 * parse it with the field's Format, and setter calls format their first argument and store it. The
 * field comes from a DictionaryField annotation or from the method name after its three-letter
 * prefix. Most failures end as the field's empty value rather than an exception.
 */
package com.prinodex.h4j;

import com.prinodex.share.DataDict;
import com.prinodex.share.DictionaryField;
import com.prinodex.share.NMLogger;
import com.prinodex.share.Sect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.text.Format;

public class DebuggingProxyImpl implements InvocationHandler
{
	private static NMLogger logger = NMLogger.getLogger(DebuggingProxyImpl.class);
	
	private Sect section;

	public DebuggingProxyImpl( Sect delegate )
	{
		this.section = delegate;
	}
	
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable
	{
		// findField runs outside the try, so its exceptions reach the caller.
		final DataDict field = findField( method );
	try {	
		String name = method.getName();
		// Without a section, every call returns the field's empty value.
		if( section == null )
		{
			return field.getEmptyValue();
		}
		if( name.startsWith( "get" ) )
		{
			final String fieldValue = section.fieldValue( field, Sect.EFieldReturnBehavior.Null );
			if( fieldValue == null || fieldValue.length() == 0  )
			{
				return field.getEmptyValue();
			}
			final Format fmt = field.getFormat();
			final Object result = fmt.parseObject( fieldValue );
			return result;
		}
		else if( name.startsWith( "set" ) )
		{
			final Format fmt = field.getFormat();
			final String text = fmt.format( args[0] );
			section.setField( field, text );
		}
		else
		{
			// Caught by the handler below, logged, and turned into the empty value.
			throw new RuntimeException( "Can't call method " + name + " through proxy" );
		}
		return null;
	} catch( Exception e )
	{
		logger.debug( "Error in debugging", e );
		return field.getEmptyValue();
	}
	}


	private DataDict findField(Method method)
	{
		DictionaryField dfield = method.getAnnotation( DictionaryField.class );
		if( dfield != null )
		{
			return dfield.value();
		}
		String name = method.getName();
		// Example: getFoo is looked up as Foo, while a bare get fails here.
		if( name.length() > 3)
		{
			String sfield = name.substring( 3 );
			DataDict field = DataDict.valueOf( sfield );
			if( null != field )
			{
				return field;
			}
			throw new RuntimeException( "No DataDict field " + sfield );
		}
		throw new RuntimeException( "No DataDict field discovered from interface method " + name );
	}

}
