Feature: Light

  Scenario: Two paragraphs
    Given I put 1 "apple" in the basket
    And I put 1 "pear" in the basket

    # the check
    Then the basket holds 2 fruits

  Scenario: A doc string inside a paragraph
    When I note
      """
      a noted line
      """
    Then the basket holds 2 fruits
