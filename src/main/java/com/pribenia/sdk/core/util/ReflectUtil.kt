/*
 * Gets instances from fully qualified class names by reflection: a new no-argument instance, a
 * Kotlin object singleton, or a singleton exposed through a static getter or a companion property.
 * runMethod calls a declared member function by name, matching its arguments by parameter name.
 */
package com.pribenia.sdk.core.util

import java.util.Locale
import kotlin.reflect.KParameter
import kotlin.reflect.full.createInstance
import kotlin.reflect.full.declaredFunctions
import kotlin.reflect.full.declaredMemberProperties

object ReflectUtil {

    fun <T> createInstanceOfClass(className: String): T {
        val kClass = Class.forName(className).kotlin
        return kClass.createInstance() as T
    }

    fun <T> getInstanceOfObject(className: String): T {
        // Throws when the class is not a Kotlin object.
        return Class.forName(className).kotlin.objectInstance!! as T
    }

    private fun <T> getCompanionObject(className: String, fieldName: String = "instance"): T? {
        val kClass = Class.forName(className).kotlin
        val companionClass = kClass.nestedClasses.find {
            // className is fully qualified, so a nested companion of com.a.Foo must be named
            // com.a.Foo.Companion.
            it.qualifiedName?.endsWith("$className.Companion") == true
        } ?: return null

        val companionInstance = companionClass.objectInstance
        return companionClass.declaredMemberProperties
                .find { it.name == fieldName }
                ?.call(companionInstance) as? T
    }

    fun <T> getClassInstance(className: String, fieldName: String = "instance"): T {
        // For example, "instance" becomes "getInstance".
        val methodName = "get${fieldName.substring(0, 1).uppercase(Locale.ROOT)}${fieldName.substring(1, fieldName.length)}"

        val klass = Class.forName(className)
        return try {
            klass.getDeclaredMethod(methodName).invoke(klass) as T
        } catch (throwable: Throwable) {
            // Fallback order: static getter, then companion property, then object instance, which
            // throws if none matches.
            getCompanionObject<T>(className, fieldName) ?: (getInstanceOfObject(className))
        }
    }

    fun runMethod(obj: Any, methodName: String, args: Map<String, Any?> ?= null): Any? {
        val arguments = args ?: mapOf()

        obj::class.declaredFunctions.forEach { func ->
            if (func.name == methodName && func.parameters.size - 1 == arguments.size) {
                if (func.parameters.size == arguments.size + 1 && arguments.isEmpty()) {
                    return func.call(obj)
                }

                // 第一个参数为实例本身，其余按参数名从 args 中取值
                val funcArgs = mutableMapOf<KParameter, Any?>()
                func.parameters.forEachIndexed { index, component ->
                    if (index == 0) {
                        funcArgs[component] = obj
                    } else {
                        if (!arguments.containsKey(component.name)) {
                            // A missing parameter name returns null right away, without trying
                            // other overloads.
                            return null
                        }
                        funcArgs[component] = arguments[component.name]
                    }
                }

                return func.callBy(funcArgs)
            }
        }

        // Also null when nothing matches, which a caller cannot tell apart from a method that
        // returned null.
        return null
    }
}
