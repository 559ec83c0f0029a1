Feature: Alpha

  @slow
  Scenario: Alpha miscounts
    Given I put 2 "pear" in the basket
    Then the basket holds 7 fruits
