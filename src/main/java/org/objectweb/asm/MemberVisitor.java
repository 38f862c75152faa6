package org.objectweb.asm;

/**
 * A visitor to visit a member of a Java class.
 */
abstract class MemberVisitor {

  /**
   * Visits an annotation of the member.
   *
   * @param descriptor the class descriptor of the annotation class.
   * @param visible {@literal true} if the annotation is visible at runtime.
   * @return a visitor to visit the annotation values, or {@literal null} if this visitor is not
   *     interested in visiting this annotation.
   */
  abstract AnnotationVisitor visitAnnotation(String descriptor, boolean visible);

  /**
   * Visits an annotation on a type in the member signature.
   *
   * @param typeRef a reference to the annotated type. See {@link TypeReference}.
   * @param typePath the path to the annotated type argument, wildcard bound, array element type, or
   *     static inner type within 'typeRef'. May be {@literal null} if the annotation targets
   *     'typeRef' as a whole.
   * @param descriptor the class descriptor of the annotation class.
   * @param visible {@literal true} if the annotation is visible at runtime.
   * @return a visitor to visit the annotation values, or {@literal null} if this visitor is not
   *     interested in visiting this annotation.
   */
  abstract AnnotationVisitor visitTypeAnnotation(
      int typeRef, TypePath typePath, String descriptor, boolean visible);

  /**
   * Visits a non standard attribute of the member.
   *
   * @param attribute an attribute.
   */
  abstract void visitAttribute(Attribute attribute);

  /** Visits the end of the member. */
  abstract void visitEnd();
}
