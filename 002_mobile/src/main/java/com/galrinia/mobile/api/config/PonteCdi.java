/*
 * Routes CDI's static lookup to the Spring context. When Spring injects the context, it is stored,
 * and a CDI provider is installed once per JVM. That provider builds a CdiSpring over the stored
 * context. A call like CDI.current().select(Foo.class).get() then ends in
 * ApplicationContext.getBean(Foo.class). Lookup is by type only: qualifiers are ignored
 * everywhere. The root CDI object's get, iterator and getBeanManager throw.
 */
package com.galrinia.mobile.api.config;

import java.lang.annotation.Annotation;
import java.util.Iterator;

import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.CDI;
import javax.enterprise.util.TypeLiteral;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Registra o Spring como provedor de CDI na JVM, para que CDI.current()
 * resolva beans pelo contexto do Spring.
 */
@Component
public class PonteCdi implements ApplicationContextAware {

    /**
     * Volatile because the provider lambda reads this field on each CDI.current() call, from any
     * thread; a later context therefore replaces the earlier one without registering again.
     */
    private static volatile ApplicationContext contextoAtual;
    /**
     * Read and written only under the PonteCdi.class lock, so setCDIProvider runs at most once
     * even if setApplicationContext is called repeatedly.
     */
    private static boolean registrado = false;

    @Override
    public void setApplicationContext(ApplicationContext contexto) {
        // Set outside the lock and before the check, so a second context updates what the
        // already-installed provider returns.
        contextoAtual = contexto;
        synchronized (PonteCdi.class) {
            if (!registrado) {
                CDI.setCDIProvider(() -> new CdiSpring(contextoAtual));
                registrado = true;
            }
        }
    }

    /** Provedor de CDI baseado em Spring. */
    static final class CdiSpring extends CDI<Object> {

        private final ApplicationContext contexto;

        CdiSpring(ApplicationContext contexto) {
            this.contexto = contexto;
        }

        @Override
        public BeanManager getBeanManager() {
            throw new UnsupportedOperationException("BeanManager nao existe no Spring");
        }

        @Override
        public Instance<Object> select(Annotation... qualificadores) {
            // Resolves by type Object, so get() on it succeeds only if Spring can pick a single
            // bean of that type.
            return new InstanciaSpring<>(contexto, Object.class);
        }

        @Override
        public <U> Instance<U> select(Class<U> tipo, Annotation... qualificadores) {
            return new InstanciaSpring<>(contexto, tipo);
        }

        @Override
        public <U> Instance<U> select(TypeLiteral<U> tipo, Annotation... qualificadores) {
            // Only the raw type is kept, so generic arguments of the TypeLiteral play no part in
            // the lookup.
            return new InstanciaSpring<>(contexto, tipo.getRawType());
        }

        @Override
        public boolean isUnsatisfied() {
            // The root object answers "satisfied" and "not ambiguous" without consulting the
            // context.
            return false;
        }

        @Override
        public boolean isAmbiguous() {
            return false;
        }

        /**
         * No-op: Spring, not CDI, owns bean lifecycles.
         */
        @Override
        public void destroy(Object instancia) {
        }

        @Override
        public Iterator<Object> iterator() {
            throw new UnsupportedOperationException("Use select(Class).get()");
        }

        @Override
        public Object get() {
            throw new UnsupportedOperationException("Use select(Class).get()");
        }
    }

    /** Instance baseado em Spring: resolve o bean do tipo. */
    static final class InstanciaSpring<T> implements Instance<T> {

        private final ApplicationContext contexto;
        private final Class<T> tipo;

        InstanciaSpring(ApplicationContext contexto, Class<T> tipo) {
            this.contexto = contexto;
            this.tipo = tipo;
        }

        @Override
        public T get() {
            // getBean throws when no bean matches, or when several match and none is primary.
            return contexto.getBean(tipo);
        }

        @Override
        public Instance<T> select(Annotation... qualificadores) {
            // Qualifiers are ignored, so narrowing by annotation returns this same instance.
            return this;
        }

        @Override
        public <U extends T> Instance<U> select(Class<U> subtipo, Annotation... qualificadores) {
            return new InstanciaSpring<>(contexto, subtipo);
        }

        @Override
        public <U extends T> Instance<U> select(TypeLiteral<U> subtipo, Annotation... qualificadores) {
            return new InstanciaSpring<>(contexto, subtipo.getRawType());
        }

        @Override
        public boolean isUnsatisfied() {
            // Counts bean names for the type; with zero names, get() would throw.
            return contexto.getBeanNamesForType(tipo).length == 0;
        }

        @Override
        public boolean isAmbiguous() {
            // Two or more matching names make this true; get() then works only if one of them is
            // primary.
            return contexto.getBeanNamesForType(tipo).length > 1;
        }

        @Override
        public void destroy(T instancia) {
        }

        @Override
        public Iterator<T> iterator() {
            // Iterates every bean of the type, which still works when several exist and get()
            // would fail.
            return contexto.getBeansOfType(tipo).values().iterator();
        }
    }
}
