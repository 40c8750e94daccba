/*
 * Runtime-retained CDI interceptor binding for classes or methods; the service salvar and remover
 * methods carry it so an interceptor bound to it wraps their calls.
 */
package com.galrinia.mobile.util.jpa;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.interceptor.InterceptorBinding;

@InterceptorBinding
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Transactional {

}
